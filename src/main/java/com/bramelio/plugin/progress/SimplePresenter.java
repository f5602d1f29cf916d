/*
 * The same forwarding callback, built with no dialog, so progressDialog is null.
 */
package com.bramelio.plugin.progress;

import com.bramelio.plugin.Presenter.base.BasePresenter;
import com.bramelio.plugin.permission.model.task.TaskResult;

public final class SimplePresenter extends ProgressPresenterBase {

    public SimplePresenter(BasePresenter presenter) {
    	 super(presenter, null);
    }

    @Override
    public final void onResult(TaskResult result) {
        presenter.onTaskResult(result);
    }

}

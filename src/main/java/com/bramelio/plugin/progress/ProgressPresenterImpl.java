/*
 * TaskCallback that passes each task result straight to the presenter; the progress dialog is
 * kept, but onResult does not touch it.
 */
package com.bramelio.plugin.progress;

import android.app.ProgressDialog;

import com.bramelio.plugin.Presenter.base.BasePresenter;
import com.bramelio.plugin.permission.model.task.TaskResult;

public final class ProgressPresenterImpl extends ProgressPresenterBase {

    public ProgressPresenterImpl(BasePresenter presenter, ProgressDialog progressDialog) {
        super(presenter, progressDialog);
    }

    @Override
    public final void onResult(TaskResult result) {
    	
    	presenter.onTaskResult(result);
    	
    }

}

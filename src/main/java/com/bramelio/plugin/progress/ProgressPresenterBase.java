/*
 * Abstract TaskCallback that stores a presenter and a progress dialog in public fields; subclasses
 * supply onResult.
 */
package com.bramelio.plugin.progress;

import android.app.ProgressDialog;

import com.bramelio.plugin.Presenter.base.BasePresenter;
import com.bramelio.plugin.progress.callback.TaskCallback;

/**
 * 基础父类，提供progress窗口和presenter
 */
public abstract class ProgressPresenterBase implements TaskCallback {

    //loading进度条
    public ProgressDialog progressDialog;
    //Presenter
    public BasePresenter presenter;

	public ProgressPresenterBase(BasePresenter presenter, ProgressDialog progressDialog) {
		this.presenter = presenter;
        this.progressDialog = progressDialog;
	}


}

/*
 * Base for session deletion: execute() hands this object to the shared JobExecutor, whose worker
 * calls run(), which calls the subclass's deleteFromRemote(). deleteFromLocal() removes the stored
 * session through QueryManager and is not invoked from this class.
 */
package com.obladex.prometheus.domain.deletesession;

import com.obladex.prometheus.domain.JobExecutor;
import com.obladex.prometheus.model.BaseSession;
import com.obladex.prometheus.utils.QueryManager;
import com.squareup.otto.Bus;

public abstract class AbstractDeleteSessionUseCase implements DeleteSessionUseCase {
	private final JobExecutor mThreadExecutor;
	protected final Bus mUiBus;
	protected BaseSession mOriginalSession;

	public AbstractDeleteSessionUseCase(Bus bus, BaseSession originalSession) {
		mUiBus = bus;
		mThreadExecutor = JobExecutor.getDefault();
		mOriginalSession = originalSession;
	}

	@Override
	public void deleteFromLocal() {
		QueryManager.getInstance().delete(mOriginalSession);
	}

	@Override
	public void execute() {
		mThreadExecutor.execute(this);
	}

	@Override
	public void run() {
		deleteFromRemote();
	}

}

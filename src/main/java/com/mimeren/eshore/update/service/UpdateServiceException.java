/*
 * Carries why an update request failed: either an UpdateServiceClient status code, or a wrapped
 * cause with STATUS_UNKNOWN. The cause is kept in a field rather than passed to super, so
 * getMessage builds its text from the cause's class name and message.
 */
package com.mimeren.eshore.update.service;

/**
 * 更新服务异常
 *
 */
public class UpdateServiceException extends Exception {
    private Throwable mInnerException;
    private int mStatus;
    
    /**
     * @param ex
     */
    public UpdateServiceException(Throwable ex) {
        super();
        mInnerException = ex;
        mStatus = UpdateServiceClient.STATUS_UNKNOWN;
    }
    
    /**
     * @param status
     */
    public UpdateServiceException(int status) {
        super();
        mStatus = status;
        mInnerException = null;
    }
    
    public int getStatus() {
        return mStatus;
    }
    
    @Override
    public String getMessage() {
        return mInnerException == null ? " >>>>>()<<<<< " : 
        	String.format(" >>>>>(%s)<<<<< %s", mInnerException.getClass().getSimpleName(), mInnerException.getMessage());
    }
}

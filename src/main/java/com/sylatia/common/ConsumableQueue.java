package com.sylatia.common;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;

/**
 * FIFO with a single item in flight. The list and the in-flight slot are changed only on the
 * worker HandlerThread, and items are handed to the handler on the main thread. The next item is
 * released only by triggerNextEvent.
 */
public class ConsumableQueue {

    ////////////////////////////////////////////////////////
    // an object implementing this class will be required to handle the object on the main thread:
    ////////////////////////////////////////////////////////
    public interface ObjectHandler {
        void handleObject(Object inObj);
    }
    private Object mCurrentObjBeingHandled = null;
    private ArrayList<Object> mEventList = new ArrayList<Object>();
    private ObjectHandler mObjectHandler;
    private final Handler mMainHandler;
    private Handler mHandler;

    public ConsumableQueue(ObjectHandler inObjectHandler) {
        mObjectHandler = inObjectHandler;
        // Started here, so each queue owns its own thread for its whole lifetime.
        HandlerThread handlerThread = new HandlerThread("QueueHandlerThread");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    public void add(final Object inObj) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mEventList.add(inObj);

                triggerQueueHandler();
            }
        });
    }

    private void triggerQueueHandler() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // not currently handling event and we have some events to handle
                if (mEventList.size() > 0 && mCurrentObjBeingHandled == null) {
                    mCurrentObjBeingHandled = mEventList.get(0);

                    // Taken from the head so items leave in the order they were added.
                    mEventList.remove(0);

                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mObjectHandler.handleObject(mCurrentObjBeingHandled);
                        }
                    });
                }
            }
        });
    }

    /**
     * Clears the in-flight slot on the worker thread, then tries to dispatch the next pending
     * item.
     */
    public void triggerNextEvent() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCurrentObjBeingHandled = null;
                triggerQueueHandler();
            }
        });
    }

    /**
     * Hands the same in-flight item to the handler again without touching the pending list.
     */
    public void triggerCurrentEvent() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mObjectHandler.handleObject(mCurrentObjBeingHandled);
            }
        });
    }

    /**
     * Puts the in-flight item at the end of the pending list and frees the in-flight slot, so the
     * item is handed out again when the next item is added.
     */
    public void readdEvent() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mEventList.add(mCurrentObjBeingHandled);
                mCurrentObjBeingHandled = null;
            }
        });
    }
}

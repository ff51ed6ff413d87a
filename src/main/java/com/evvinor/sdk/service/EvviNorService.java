/*
 * Runs the activation agent once for each intent delivered to this IntentService, on its
 * background worker thread rather than the main thread.
 */
package com.evvinor.sdk.service;

import android.app.IntentService;
import android.content.Intent;

import com.evvinor.sdk.activity.EvviNorActivateAgent;

/**
 * EvviNorService.
 */
public class EvviNorService extends IntentService {
    EvviNorActivateAgent agent = new EvviNorActivateAgent(this);

    public EvviNorService() {
        super("示例网版权所有");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        agent.Activate();
    }
}

/*
 * Stand-in for the Cocos engine's JsbBridgeWrapper (the engine is not served here): native
 * listeners for the script's events, and events sent to the script. It runs no script:
 * sendToNative is what the script side calls to send an event, and a ScriptReceiver gets what is
 * sent to the script.
 */
package com.cocos.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsbBridgeWrapper {
    public interface OnScriptEventListener {
        void onScriptEvent(String arg);
    }

    public interface ScriptReceiver {
        void onEvent(String eventName, String arg);
    }

    private static JsbBridgeWrapper instance;
    private final Map<String, List<OnScriptEventListener>> eventMap = new HashMap<>();
    private ScriptReceiver scriptReceiver;

    public static synchronized JsbBridgeWrapper getInstance() {
        if (instance == null) {
            instance = new JsbBridgeWrapper();
        }
        return instance;
    }

    public synchronized void addScriptEventListener(String eventName, OnScriptEventListener listener) {
        eventMap.computeIfAbsent(eventName, name -> new ArrayList<>()).add(listener);
    }

    public synchronized void removeAllListenersForEvent(String eventName) {
        eventMap.remove(eventName);
    }

    public void dispatchEventToScript(String eventName, String arg) {
        ScriptReceiver receiver = scriptReceiver;
        if (receiver != null) {
            receiver.onEvent(eventName, arg);
        }
    }

    /** The script side: sends an event to the native listeners. */
    public void sendToNative(String eventName, String arg) {
        List<OnScriptEventListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<>(eventMap.getOrDefault(eventName, new ArrayList<>()));
        }
        for (OnScriptEventListener listener : listeners) {
            listener.onScriptEvent(arg);
        }
    }

    public void setScriptReceiver(ScriptReceiver receiver) {
        scriptReceiver = receiver;
    }
}

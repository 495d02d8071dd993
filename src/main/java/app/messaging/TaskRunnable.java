/*
 * Runs one of several actions, chosen by kind, on three untyped objects. Only kind 4 does anything
 * here: it evaluates the JavaScript string in second inside first's WebView, and the result goes
 * to a JsResultCallback built from third.
 */
package app.messaging;

import app.webview3.BrowserWebViewClient;

import kotlin.jvm.functions.Function1;

import webui.JsResultCallback;

public final class TaskRunnable implements Runnable {
    public final Object first;
    public final Object third;
    /**
     * Selects the action; it also decides what types first, second and third must be.
     */
    public final int kind;
    public final Object second;

    public TaskRunnable(final Object o, final Object o2, final Object o3, final int kind) {
        this.kind = kind;
        this.first = o;
        this.second = o2;
        this.third = o3;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 4: {
                final BrowserWebViewClient browserWebViewClient = (BrowserWebViewClient)this.first;
                // Android requires WebView calls on the WebView's own thread, so this runnable
                // must be posted there.
                browserWebViewClient.webView.evaluateJavascript((String)this.second, new JsResultCallback((Function1)this.third, 2));
                return;
            }
        }
        // The other kinds are in FoldedTaskRunnableBranches.java, out of the build.
    }
}

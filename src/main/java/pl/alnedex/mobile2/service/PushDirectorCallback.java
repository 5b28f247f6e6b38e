/*
 * Declares the callbacks a push-handling host must supply. There are ten void methods, each named
 * for a push event or a refresh, plus pushGetActivity, which returns a BaseActivity.
 */
package pl.alnedex.mobile2.service;

import pl.alnedex.mobile2.activities.BaseActivity;

public interface PushDirectorCallback {
    void pushDisAuthOrder();

    void pushDisMessage();

    BaseActivity pushGetActivity();

    void pushOnAuthOrder();

    void pushOnAuthOrderMac();

    void pushOnBlikAuthOrder();

    void pushOnBlikRequest();

    void pushOnMessage();

    void pushOnSwitchBank();

    void pushSwitchOperator();

    void refreshProd();
}

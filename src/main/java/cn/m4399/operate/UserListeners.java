package cn.m4399.operate;

import java.util.Observable;

/**
 * Tells its observers that the pay state's current user (and with it the order history) changed.
 */
class UserListeners extends Observable {
    void notifyChanged() {
        setChanged();
        notifyObservers();
    }
}

/*
 * Declares one callback that delivers a bus event to a subscription.
 */
package cn.m4399.operate;

interface EventDispatcher {
    void onEvent(Subscription subscription, BusEvent event);
}

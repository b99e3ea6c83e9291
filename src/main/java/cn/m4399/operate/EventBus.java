/*
 * Process-wide event bus that delivers BusEvent objects to StatusListener subscriptions registered
 * per event id. post queues events per thread and drains the queue in one loop, so an event posted
 * from inside a handler runs after the current one instead of nesting. Each subscription's thread
 * mode picks between direct invocation and one of three dispatchers: main-thread handler,
 * background or async. Sticky subscriptions are removed after delivery, and the ids of removed
 * subscriptions are pruned from the per-event lists when a later post finds them missing.
 */
package cn.m4399.operate;

import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public class EventBus {
    private static final EventBus instance = new EventBus();
    final Executor executor = ViewInflater.getExecutor();
    /**
     * unregister removes entries only from this map, leaving their ids in subscriptionIdsByEid.
     */
    private final Map<Integer, Subscription> subscriptions = new ConcurrentHashMap<>();
    /**
     * Lists may still hold ids of removed subscriptions until postToSubscribers drops them.
     */
    private final Map<Integer, List<Integer>> subscriptionIdsByEid = new ConcurrentHashMap<>();
    private final Map<Integer, BusEvent> stickyEvents = new ConcurrentHashMap<>();
    private final EventDispatcher mainPoster = new EventBusHandler(Looper.getMainLooper(), 10);
    private final EventDispatcher backgroundPoster = new BackgroundPoster();
    private final EventDispatcher asyncPoster = new AsyncPoster();
    /**
     * Each thread gets its own queue and flags, so posts from different threads never share a
     * queue.
     */
    private final ThreadLocal<PostingState> currentPostingState = new ThreadLocal<PostingState>() {
        @Override
        protected PostingState initialValue() {
            return new PostingState();
        }
    };

    private EventBus() {
    }

    /**
     * Only logs when nobody received the event, with a separate message for sticky events.
     */
    private void postSingleEvent(BusEvent event, PostingState postingState) throws Error {
        boolean subscriptionFound;
        subscriptionFound = postToSubscribers(event, postingState);
        if (!subscriptionFound) {
            if (event.tag.sticky) {
                Logger.logWtf("Sticky event now mismatch subscriber,  " + event);
            } else {
                Logger.logWtf("No subscribers registered for " + event);
            }
        }
    }

    /**
     * POSTING always runs inline. MAIN runs inline on the main thread and goes to mainPoster
     * otherwise. MAIN_ORDERED goes to mainPoster even on the main thread. BACKGROUND moves work
     * off the main thread to backgroundPoster but runs inline elsewhere. ASYNC always goes to
     * asyncPoster.
     */
    private void invokeSubscriber(Subscription subscription, BusEvent event, boolean isMainThread) {
        switch (subscription.threadMode) {
            case POSTING:
                invoke(event, subscription);
                break;
            case MAIN:
                if (isMainThread) {
                    invoke(event, subscription);
                } else {
                    mainPoster.onEvent(subscription, event);
                }
                break;
            case MAIN_ORDERED:
                mainPoster.onEvent(subscription, event);
                break;
            case BACKGROUND:
                if (isMainThread) {
                    backgroundPoster.onEvent(subscription, event);
                } else {
                    invoke(event, subscription);
                }
                break;
            case ASYNC:
                asyncPoster.onEvent(subscription, event);
                break;
            default:
                Logger.error("Unknown thread mode: " + subscription.threadMode);
        }
    }

    /**
     * Returns true once any subscriber is invoked or dispatched without throwing. Returns false
     * when the id has no list, or when every listed id points at a removed subscription, and such
     * ids are dropped from the list.
     */
    private boolean postToSubscribers(BusEvent event, PostingState postingState) {
        final int eid = event.id;
        List<Integer> subscriptionIds = subscriptionIdsByEid.get(eid);
        if (subscriptionIds == null) {
            return false;
        }
        List<Subscription> subscriptions = new ArrayList<>();
        for (Integer id : subscriptionIds) {
            Subscription subscription = EventBus.this.subscriptions.get(id);
            if (subscription != null) {
                subscriptions.add(subscription);
            } else {
                Logger.debugLongFormatted("Subscription not exist, but it's id(%s) in SubscriptionsByEid, so remove it", id);
                subscriptionIds.remove(id);
            }
        }
        if (subscriptions.isEmpty()) {
            return false;
        }
        // Delivery order follows Subscription's natural ordering.
        Collections.sort(subscriptions);
        boolean posted = false;
        for (Subscription subscription : subscriptions) {
            postingState.event = event;
            postingState.subscription = subscription;
            // If canceled is set while a subscriber runs, the remaining subscribers are skipped; a
            // subscriber that throws is logged and delivery moves on to the next one.
            boolean aborted = false;
            try {
                invokeSubscriber(subscription, event, postingState.mainThread);
                posted = true;
                aborted = postingState.canceled;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Cleared even after a failure, so a cancel never carries over to the next
                // subscriber.
                postingState.event = null;
                postingState.subscription = null;
                postingState.canceled = false;
            }
            if (aborted) {
                break;
            }
        }
        return posted;
    }

    /**
     * Remove the subscriptions of the given listeners from EventBus.
     *
     * @param listeners EventListeners
     */
    public synchronized EventBus unregister(@NonNull StatusListener... listeners) {
        if (listeners.length == 0) {
            return this;
        }
        for (Map.Entry<Integer, Subscription> entry : subscriptions.entrySet()) {
            Subscription subscription = entry.getValue();

            for (StatusListener listener : listeners) {
                if (listener == subscription.subscriber) {
                    int id = subscription.id;

                    subscriptions.remove(id);
                    Logger.debugLongFormatted("[Unregister] Remove subscription, id(%d), %s", id, listener);
                }
            }
        }
        return this;
    }

    /**
     * Runs the subscriber on the current thread; a sticky subscription is unregistered right after
     * its delivery.
     */
    void invoke(BusEvent event, Subscription subscription) {
        Logger.debugLongFormatted("[Invoke] %s, %s", event, subscription);
        subscription.subscriber.onStatus(event);
        if (subscription.sticky) {
            unregister(subscription.subscriber);
        }
    }

    /**
     * Fields are read into locals before the holder goes back to EventPool, and delivery is
     * skipped when the subscription's active flag is false.
     */
    void handleAsync(EventPool pending) {
        BusEvent event = pending.payload;
        Subscription subscription = pending.handler;
        EventPool.recycle(pending);
        if (subscription.active) {
            invoke(event, subscription);
        }
    }

    /**
     * Post the event to the subscribers registered for its id.
     *
     * @param event BusEvent
     */
    public void post(@NonNull BusEvent event) {
        Logger.debugLongFormatted("[Post] %s", event);
        PostingState postingState = currentPostingState.get();
        if (null == postingState) {
            return;
        }
        List<BusEvent> eventQueue = postingState.eventQueue;
        eventQueue.add(event);

        // A nested post from the same thread only queues the event, and the outer drain loop
        // delivers it after the current event.
        if (postingState.posting) {
            return;
        }
        // The thread check is made once per drain and reused for every queued event.
        postingState.mainThread = isMainThread();
        postingState.posting = true;
        if (postingState.canceled) {
            Logger.debugLong("Internal error. Abort state was not reset");
            return;
        }
        try {
            // Events leave the queue head-first, so delivery follows posting order.
            while (!eventQueue.isEmpty()) {
                postSingleEvent(eventQueue.remove(0), postingState);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            postingState.posting = false;
            postingState.mainThread = false;
        }
    }

    private boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static EventBus getDefault() {
        return instance;
    }

    /**
     * Per-thread state: pending queue, whether a drain is running and on which thread kind, and
     * the event and subscription being delivered.
     */
    static final class PostingState {
        final List<BusEvent> eventQueue = new ArrayList<>();
        boolean posting;
        boolean mainThread;
        BusEvent event;
        Subscription subscription;
        boolean canceled;
    }
}

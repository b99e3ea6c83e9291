package app.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.m4399.gamecenter.service.TaskService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The game center's task link over the binder: the SDK registers its callback, gets the task's
 * result, unregisters and cancels, each call marshalled as TaskBinder's proxy writes it.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskBinderTest {

    @Test
    public void registeredCallbackGetsResultUntilUnregisteredAndCancelReachesTheService() throws Exception {
        TaskService center = new TaskService();
        final List<String> results = new ArrayList<>();
        SdkTaskCallback callback = new SdkTaskCallback.SdkTaskCallbackStub() {
            @Override
            public void onTaskResult(String result) {
                results.add(result);
            }
        };
        TaskBinder binder = TaskBinder.TaskBinderStub.asInterface(center);

        binder.registerCallback(callback);
        center.finishTask("{\"task\":7,\"done\":true}");
        assertEquals(1, results.size());
        assertEquals("{\"task\":7,\"done\":true}", results.get(0));

        binder.unregisterCallback(callback);
        assertEquals(0, center.callbackCount());
        center.finishTask("late");
        assertEquals(1, results.size());

        binder.cancel();
        assertTrue(center.isCancelled());
    }
}

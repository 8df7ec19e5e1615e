/*
 * Wraps a Kotlin function as an OkHttp queue task that invokes it each time the task runs.
 */
package app.task;

import kotlin.jvm.functions.Function0;
import okhttp3.internal.concurrent.Task;

public final class CallbackTask
  extends Task
{
  final String name;
  final boolean enabled;
  final Function0 action;
  
  public CallbackTask(String name, boolean enabled, Function0 action)
  {
    super(name, enabled);
    
    this.name = name;
    this.enabled = enabled;
    this.action = action;
  }
  
  @Override
  public long runOnce()
  {
    this.action.invoke();
    // Returning -1 tells the task queue not to schedule this task again.
    return -1L;
  }
}

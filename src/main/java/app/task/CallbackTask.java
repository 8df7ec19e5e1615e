package app.task;

import app.function.Action;

/**
 * Task that runs a single action each time it executes.
 */
public final class CallbackTask
  extends Task
{
  final String name;
  final boolean enabled;
  final Action action;
  
  public CallbackTask(String name, boolean enabled, Action action)
  {
    super(name, enabled);
    
    this.name = name;
    this.enabled = enabled;
    this.action = action;
  }
  
  @Override
  public long execute()
  {
    this.action.invoke();
    return -1L;
  }
}

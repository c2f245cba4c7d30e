/*
 * Runnable that refreshes the account store with the context of the monitor's owner.
 */
package com.quararex.woa;

class AgentRunnable
  implements Runnable
{
  final AccountMonitor monitor;

  AgentRunnable(AccountMonitor monitor)
  {
    this.monitor = monitor;
  }

  public void run()
  {
    AccountStore.refresh(this.monitor.owner.context);
  }
}

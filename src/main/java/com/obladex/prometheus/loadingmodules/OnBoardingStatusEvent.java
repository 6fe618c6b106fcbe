/*
 * Event that carries an onboarding status code, fixed when constructed.
 */
package com.obladex.prometheus.loadingmodules;

public class OnBoardingStatusEvent
{
  public final int onBoardingStatus;

  public OnBoardingStatusEvent(int onBoardingStatus)
  {
    this.onBoardingStatus = onBoardingStatus;
  }
}

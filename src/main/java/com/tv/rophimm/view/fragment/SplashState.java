/*
 * Splash screen states that SplashViewModel emits and SplashFragment handles.
 */
package com.tv.rophimm.view.fragment;

public enum SplashState {
    NONE,
    GO_HOME,
    OPEN_UPDATE,
    COMMON_ERROR,
    SLOW_CONNECTION,
    FIRST_RUN,
}

/*
 * Runnable that shows MainActivity's closing dialog about permissions not being granted, so the
 * activity ends when OK is pressed.
 */
package com.dalritra.lostkaos;

public class PermissionDeniedRunnable implements Runnable
{
    final MainActivity activity;

    PermissionDeniedRunnable( MainActivity activity )
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.alertAndFinish( "권한 허가가 되지 않으면 정상적으로 게임을 진행할 수 없습니다." );
    }
}

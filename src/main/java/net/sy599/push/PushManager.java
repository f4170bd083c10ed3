/*
 * Schedules a chain of reminder alarms through AlarmSender under one fixed id. addPush starts the
 * chain at index 0, AlarmReceiver continues it with rising indexes, and cancelPush removes the
 * alarm with that id.
 */
package net.sy599.push;

import android.content.Context;
import android.util.Log;

import com.dorbebex.hero.R;

import java.util.Date;

public class PushManager {

	public static final String msg = "\u4e3b\u4eba\uff5e\u30ab\u30d0\u30f3\u304c\u6e80\u676f\u306b\u306a\u3063\u3061\u3083\u3063\u305f\u3088\uff01";

	public static final int halfDayMilliseconds = 43200000;// 12小时 = 12 * 3600 * 1000
	// 定义提示的间隔（以毫秒作单位）
	public static final int addInterval = 43200000; // 12小时 = 12 * 3600 * 1000
	// 定义提示间隔
	public static final int interval = 43200000; // 12小时 = 12 * 3600 * 1000
	public static final int id =754321;
	

    /**
     * Index 0 sets the first alarm about 12 hours ahead, subject to getTargetTime's hour limits.
     */
    public static  void addPush(Context context){
    	
    	Long time = getTargetTime(0);

    	AlarmSender.getInstance().send(context, id, time,context.getResources().getString(R.string.app_name),
				PushManager.msg,0);
    }
    
    /**
     * The target is now plus 12 hours times (index+1) in local time: index 0 gives 12 h and index
     * 2 gives 36 h. An hour before 9 moves to 9:00:00 on the same date. Hour 22 or 23 gets another
     * 12 hours, landing at 10 or 11 the next day.
     */
    public static Long getTargetTime(int index){
		Date nowDate = new Date();
		Date targetDate = new Date(nowDate.getTime() + halfDayMilliseconds
				+ addInterval * index);
		
		//限制在九点和晚上九点
		if (targetDate.getHours() < 9) {
			targetDate.setHours(9);
			targetDate.setMinutes(0);
			targetDate.setSeconds(0);
		} else if (targetDate.getHours() > 21) {
			targetDate = new Date(targetDate.getTime() + halfDayMilliseconds);
		}

		Log.d("sy599","time:"+  targetDate);
		return targetDate.getTime();
    }
    public static  void cancelPush(Context context){
    	AlarmSender.getInstance().cancel(context, id);
    }
}

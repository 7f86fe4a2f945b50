package kd.imsc.cc.business.builder;

/**
 * Description:定时任务动态调度
 **/
public class ScheduleTaskBuilder {

    /**
     * 每次指数计算睡眠
     * @param beginSecond
     * @param maxSecond
     * @return
     */
    public static int getDynamicSleepSecond(final int beginSecond,final int maxSecond) {
        if(beginSecond>=maxSecond){
            return maxSecond;
        }

        // Integer division truncates, so 10 gives 13 and 13 gives 16, while 1 to 3 never grow.
        return (beginSecond*13)/10;//1.3倍递增
    }

}

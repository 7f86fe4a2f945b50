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

        // Integer division truncates (10 gives 13, 13 gives 16), so a small value grows by at least 1;
        // the result never passes maxSecond.
        return Math.min(Math.max((beginSecond*13)/10, beginSecond+1), maxSecond);//1.3倍递增
    }

}

package fox.core;

/**
 * Progress is reported in steps. Each call adds amount to the task, and the steps add up to 100.
 */
public interface IProcess {
    /**
     * @param taskName 任务名称
     * @param amount 本次完成的进度（总量为100）
     */
    void work(String taskName, double amount);
}

/*
 * Creates, runs, reschedules and removes file backup tasks. insert validates the paths and free
 * space, then stores the task under a lock. It either runs the task at once (one-shot mode) or
 * hands it to FileBackupTask for cron scheduling. runBackup checks space again, calls
 * FileBackupService.backup and passes the output to updateBackupResult. That method writes a
 * history row and sets the result and run times, and for periodic tasks it computes the next cron
 * time and trims old history and backup directories. delTask and updateStatus keep the
 * FileBackupTask schedule in step with the stored task.
 */
package com.dortavel.ipcbutlerframe.api.service.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;

import com.dortavel.ipcbutlercommon.common.entity.BackupTask;
import com.dortavel.ipcbutlercommon.common.entity.BackupTaskHistory;
import com.dortavel.ipcbutlercommon.common.enums.CycleType;
import com.dortavel.ipcbutlercommon.common.exception.ServiceException;
import com.dortavel.ipcbutlercommon.common.utils.FilesUtil;
import com.dortavel.ipcbutlercommon.common.vo.BackupTaskDetail;
import com.dortavel.ipcbutlerframe.api.mapper.BackupTaskMapper;
import com.dortavel.ipcbutlerframe.api.service.BackupTaskHistoryService;
import com.dortavel.ipcbutlerframe.api.service.BackupTaskService;
import com.dortavel.ipcbutlerframe.api.service.FileBackupService;
import com.dortavel.ipcbutlerframe.serve.task.backup.FileBackupTask;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BackupTaskServiceImpl implements BackupTaskService {
    private static final Logger log = LoggerFactory.getLogger(BackupTaskServiceImpl.class);

    @Resource
    private BackupTaskMapper backupTaskMapper;
    @Resource
    private BackupTaskHistoryService historyService;
    @Resource
    private FileBackupService fileBackupService;
    @Resource
    private FileBackupTask fileBackupTask;

    /**
     * A one-shot run happens inside this transaction, so any exception it throws rolls back the
     * task row that was just inserted.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public int insert(BackupTask record){

        String src = record.getBackupSourceAddr();
        String dest = record.getBackupTargetAddr();
        // The source must already exist, but a missing target directory is created instead of
        // rejected.
        if(!FileUtil.exist(src)){
            throw new IllegalArgumentException("备份源文件路径："+src+" 不存在！");
        }
        if(!FileUtil.exist(dest)){
            log.warn("备份目标路径 {} 不存在，正在创建", dest);
            FileUtil.mkdir(dest);
        }
        // A non-empty target is accepted only if it contains an entry named rdiff-backup-data, the
        // metadata folder that rdiff-backup creates in a destination.
        if(!FileUtil.isDirEmpty(FileUtil.newFile(dest)) && !FileUtil.exist(dest,"^(rdiff-backup-data)$")){
            throw new IllegalArgumentException("备份目标路径："+dest+" 非空文件夹！");
        }
        // The required space scales with the number of copies kept. For example, maxSaveNumber 3
        // needs three times the source size, and a missing value counts as 1.
        boolean spaceEnough = checkSpaceEnough(src
                , dest
                ,record.getMaxSaveNumber() == null ? 1.0 : (double) record.getMaxSaveNumber());
        if(!spaceEnough){
            throw new ServiceException("备份目标路径 "+dest+"空间不足！");
        }
        // Locking this singleton makes the duplicate check and the insert one step within the JVM,
        // so two identical requests cannot both pass findExists.
        synchronized (this){
            List<Integer> exists = backupTaskMapper.findExists(record);
            if(exists.size()>0){
                throw new ServiceException("任务已存在");
            }
            log.info(" create task:{}", record);
            record.setCreateTime(DateUtil.now());
            int insert = backupTaskMapper.insert(record);
            // One-shot tasks run immediately within this call and are not registered with the
            // scheduler; every other mode is scheduled by FileBackupTask.
            if(CycleType.ONE.equals(record.getBackupRunMode())){
                try{
                    runBackup(record);
                }catch(RuntimeException e){
                    throw e;
                }

            }else{
                fileBackupTask.executeFileBackupTask(record);
            }
            return insert;
        }
    }

    /**
     * Multiplies the total source size by the multiplier in BigDecimal and truncates the product
     * to a long. For example, 1001 times 1.5 gives 1501.5, which becomes 1501. The method logs and
     * returns false when FilesUtil reports less free space than that at the target.
     */
    public static boolean checkSpaceEnough(String src,String dest,Double multiplier){
        long srcFileSize = FilesUtil.calculateTotalSize(src);
        long needSpace = BigDecimal.valueOf(srcFileSize).multiply(BigDecimal.valueOf(multiplier)).longValue();
        if(!FilesUtil.checkDiskSpace(dest,needSpace)){
            log.error("备份源文件：{} 到备份目标路径：{} 空间不足！请预留 {} 倍于源目标大小",src,dest,multiplier);
            return false;
        }
        return true;
    }
    @Override
    public List<String> runBackup(BackupTask record) throws RuntimeException{
        List<String> backupResult = null;
        log.info("run BackupTask: {}", record);
        try{
            // Every run requires 1.5 times the current source size, whatever maxSaveNumber is.
            if(!checkSpaceEnough(record.getBackupSourceAddr(),record.getBackupTargetAddr(),1.5)){
                log.error("BackupTask:{} 备份空间不足",record.getTaskName());
                throw new ServiceException("备份目标路径 "+record.getBackupTargetAddr()+"空间不足！");
            }
            backupResult = fileBackupService
                    .backup(record.getBackupSourceAddr(),record.getBackupTargetAddr())
                    ;
            updateBackupResult(record, backupResult);
            log.info("run BackupTask: {} 成功", record.getTaskName());
            return backupResult;
        }catch(ServiceException e){
            updateBackupResult(record,Arrays.asList("备份异常："+e.getMessage()));
            log.info("run BackupTask: {} 失败", record.getTaskName());
            throw e;
        }catch (RuntimeException e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Joins the output lines with commas. When the trimmed text is longer than 3000 characters it
     * is cut to its first 3000; for example, 3200 characters keep their first 3000. Shorter text
     * is stored without trimming.
     */
    private void updateBackupResult(BackupTask record, List<String> backupResult){
        log.info("backup-result: {}", backupResult);
        String result = String.join(",", backupResult);
        if(result.trim().length()>3000){
            result = result.trim().substring(0, 3000);
            log.info("backup-result length gt 3000, after substr: {}", result);
        }
        // 判断是否有报错 将异常返回的信息设置到成功或者失败的结果和信息上
        if(result.contains("备份异常：")){
            // If the text contains the failure prefix added by runBackup's ServiceException
            // handler, the last result is set to "0"; otherwise it is set to "1".
            record.setLastResult("0");
        }else{
            record.setLastResult("1");
        }
        BackupTaskHistory backupTaskHistory = new BackupTaskHistory();
        backupTaskHistory.setBackupTaskId(record.getId());
        backupTaskHistory.setBackTime(DateUtil.now());
        backupTaskHistory.setBackupResult(result);
        historyService.insert(backupTaskHistory);
        record.setLastTime(DateUtil.now());

        // One-shot tasks have no next run, so nextTime is blanked, and they skip history trimming
        // and directory clean-up.
        if(CycleType.ONE.equals(record.getBackupRunMode())){
            record.setNextTime("");
            updateRunTime(record);
        }else{
            CronExpression cron = null;
            try{
                cron = new CronExpression(record.getTaskCron());
            }catch (ParseException e){
                log.error("{} 表达式[{}]错误", record.getTaskName(),record.getTaskCron());
            }


            // The next run is computed from the current time, not from the scheduled time that
            // just passed.
            Date nextExecutionTime = cron.getNextValidTimeAfter(new Date());
            record.setNextTime(DateUtil.format(nextExecutionTime, DatePattern.NORM_DATETIME_PATTERN));
            updateRunTime(record);
            // 定期备份只保留最近 maxSaveNumber 次备份，超出部分从备份历史表和备份目录中清除
            Integer maxSaveNumber = record.getMaxSaveNumber();
            historyService.clearHistory(record.getId(),maxSaveNumber);
            // The directory clean-up is given maxSaveNumber + 2, two more than clearHistory
            // receives. For example, 5 is passed here as 7. Without maxSaveNumber both keep all.
            if(maxSaveNumber != null){
                fileBackupService.remove(record.getBackupTargetAddr(), maxSaveNumber + 2);
            }
        }
    }

    @Override
    public BackupTaskDetail selectByPrimaryKey(Integer id) {
        return backupTaskMapper.selectByPrimaryKey(id);
    }

    @Override
    public List<BackupTask> list() {
        return backupTaskMapper.list();
    }

    @Override
    public int updateRunTime(BackupTask record) {
        log.info("更新备份任务状态：{}", record);
        return backupTaskMapper.updateRunTime(record);
    }

    @Override
    public BackupTask delTask(Integer id) {
        // Copies the detail view into a BackupTask, which is also returned. Only non-one-shot
        // tasks are removed from the scheduler, and this happens before the row is deleted.
        BackupTaskDetail detail = backupTaskMapper.selectByPrimaryKey(id);
        BackupTask task = BeanUtil.copyProperties(detail, BackupTask.class);
        if(!CycleType.ONE.equals(detail.getBackupRunMode())){
            fileBackupTask.delFileBackupTask(task);
        }
        backupTaskMapper.del(id);
        return task;
    }

    @Override
    public BackupTask updateStatus(Integer id, Integer status) {
        BackupTask task = backupTaskMapper.selectById(id);
        // Locking on fileBackupTask keeps concurrent status changes from scheduling and
        // unscheduling the same task out of order.
        synchronized (fileBackupTask){
            // Nothing changes for one-shot tasks or when the status is unchanged; in those cases
            // the task is returned as it was loaded.
            if(CycleType.ONE.equals(task.getBackupRunMode()) || status.equals(task.getStatus())){
                return task;
            }
            // Status 0 stops the schedule and clears nextTime; any other value schedules the task
            // again.
            if(status==0){
                fileBackupTask.delFileBackupTask(task);
                task.setNextTime(null);
            }else{
                fileBackupTask.executeFileBackupTask(task);
            }
            task.setStatus(status);
            backupTaskMapper.updateRunTime(task);
        }
        return task;
    }
}

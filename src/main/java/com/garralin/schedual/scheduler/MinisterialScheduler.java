/*
 * Runs the ministerial quota-sync jobs, and exists only when ministerial.scheduler.enabled is
 * "true". Each cron job calls ZbsyncService for the province given by pcode, either once or for
 * every region under it. The hook and unhook jobs first collect unsynced operate details, then
 * turn their serial numbers into a filter string for ZgckXmxx projects. Types listed in
 * project.zbsync.nonSync.zblx can be excluded, and each matching project is synced on its own.
 */
package com.garralin.schedual.scheduler;

import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.onemap.core.domain.Region;
import com.garralin.onemap.core.service.RegionService;
import com.garralin.onemap.zbph.constant.zbkmanager.EnumZBKInputType;
import com.garralin.onemap.zbph.constant.zbkmanager.EnumZBKOutputType;
import com.garralin.onemap.zbph.dao.zbkmanager.ZBKInputDetailRepository;
import com.garralin.onemap.zbph.dao.zbkmanager.ZBKOperateDetailRepository;
import com.garralin.onemap.zbph.dao.zbkmanager.ZBKOutputDetailRepository;
import com.garralin.onemap.zbph.domain.zbkmanager.ZBKOperateDetail;
import com.garralin.onemap.zbph.domain.zgck.ZgckXmxx;
import com.garralin.onemap.zbph.service.zbsync.ZbsyncService;
import com.garralin.onemap.zbph.service.zgck.ZgckXmxxService;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@EnableAsync
@Component
@ConditionalOnProperty(name = "ministerial.scheduler.enabled", havingValue = "true")
public class MinisterialScheduler {

    private static final Logger log = LoggerFactory.getLogger(MinisterialScheduler.class);
    /**
     * Its first two characters are used as the region prefix, so it must be at least two
     * characters long.
     */
    @Value("${ministerial.pcode}")
    private String pcode;
    /**
     * Defaults to empty, which leaves the type exclusion out of the filters.
     */
    @Value("${project.zbsync.nonSync.zblx:}")
    private String zblxNonSync;
    @Autowired
    private RegionService regionService;

    @Autowired
    private ZbsyncService zbsyncService;

    @Autowired
    private ZBKOperateDetailRepository zbkOperateDetailRepository;
    @Autowired
    private ZBKInputDetailRepository zbkInputDetailRepository;
    @Autowired
    private ZBKOutputDetailRepository zbkOutputDetailRepository;
    @Autowired
    private ZgckXmxxService zgckXmxxService;

    /**
     * Parsed lazily from zblxNonSync and stays null while that property is blank.
     */
    private List<String> nonSyncZblxs;

    /**
     * Splits the comma list once, e.g. "a,b" gives [a, b]. Parts are not trimmed, so "a, b" keeps
     * " b".
     */
    private List<String> getNonSyncZblxs() {
        if (CollectionUtils.isEmpty(nonSyncZblxs) && StringUtils.isNotBlank(zblxNonSync)) {
            synchronized (MinisterialScheduler.class) {
                if (CollectionUtils.isEmpty(nonSyncZblxs)) {
                    nonSyncZblxs = Arrays.asList(zblxNonSync.split(","));
                }
            }
        }
        return nonSyncZblxs;
    }

    /**
     * 5.2.1. 获取指标上限定时任务
     */
    @Scheduled(cron = "${ministerial.getZbsx.cron}")
    public void getZbsx() {
        log.info("执行5.2.1. 获取指标上限定时任务。。。。");
        // The quota year is the current four-digit year.
        String zbnd = DateUtil.format(new Date(), "yyyy");
        JSONObject zbsx = zbsyncService.getZbsx(pcode, zbnd);
        log.info("获取指标上限结果：{}", zbsx);
    }

    /**
     * 5.2.2. 基础指标库信息同步定时任务
     */
    @Scheduled(cron = "${ministerial.syncJczbk.cron}")
    public void syncJczbk() {
        log.info("执行5.2.2. 基础指标库信息同步定时任务。。。。");
        // The region query code is the province prefix plus "%", e.g. pcode "430000" gives "43%".
        String code = pcode.substring(0, 2) + "%";
        List<Region> regions = regionService.queryAllRegionByCode(code, null);
        for (Region region : regions) {
            // One sync call per region, with each result only logged.
            JSONArray result = zbsyncService.syncJczbk(region.getCode());
            log.info(region.getName() + "同步基础指标库结果：{}", result);
        }
    }

    /**
     * 定时获取指标前地类并插入指标前地类表
     */
    @Scheduled(cron = "${ministerial.addZbkQdl.cron}")
    public void addZbkQdl() {
        log.info("定时获取指标前地类插入到指标前地类表中");
        zbsyncService.insertZbkQdl();
    }

    /**
     * 5.2.5. 建设项目挂钩补充耕地指标信息（占补关系）挂钩定时任务
     */
    @Scheduled(cron = "${ministerial.syncZbgx.cron}")
    public void syncZbgx() {
        log.info("执行5.2.5. 建设项目挂钩补充耕地指标信息（占补关系）挂钩定时任务。。。。");
        // Selects operate details of the hook output type whose sync flag is still "0".
        List<ZBKOperateDetail> jgczmxs = zbkOperateDetailRepository.findByCzlxAndSyncFlag(
                EnumZBKOutputType.JSXMGGCK.toValue(), "0");
        if (CollectionUtils.isEmpty(jgczmxs)) {
            log.info("没有可执行挂钩同步的任务。。。。");
            return;
        }
        // Duplicate serial numbers are dropped before joining, e.g. [A, B, A] gives filter
        // "Q_f_cksid_S_IN=A,B".
        List<String> cklshs = jgczmxs.stream().map(ZBKOperateDetail::getLsh).distinct()
                .collect(Collectors.toList());
        String cklsh = String.join(",", cklshs);
        String filterStr = "Q_f_cksid_S_IN=" + cklsh;
        // Calling the getter fills nonSyncZblxs before the field is read on the next line, e.g.
        // "x,y" appends ";Q_f_cklx_S_NOTIN=x,y".
        if (CollectionUtils.isNotEmpty(getNonSyncZblxs())) {
            filterStr += ";Q_f_cklx_S_NOTIN=" + String.join(",", nonSyncZblxs);
        }
        List<ZgckXmxx> zgckXmxxes = zgckXmxxService.findByFilter(filterStr);
        for (ZgckXmxx zgckXmxx : zgckXmxxes) {
            // Hooking is done per matched project id, and results are only logged.
            JSONObject result = zbsyncService.syncZbgx(zgckXmxx.getXmid());
            log.info(zgckXmxx.getXmmc() + "挂钩补充耕地指标信息（占补关系）挂钩结果：{}", result);
        }
    }

    /**
     * 5.2.6. 建设项目挂钩补充耕地指标信息（占补关系）解挂定时任务
     */
    @Scheduled(cron = "${ministerial.cxggZbgx.cron}")
    public void cxggZbgx() {
        log.info("执行5.2.6. 建设项目挂钩补充耕地指标信息（占补关系）解挂定时任务。。。。");
        List<ZBKOperateDetail> jgczmxs = zbkOperateDetailRepository.findByCzlxAndSyncFlag(
                EnumZBKInputType.FNJSZYGDJGRK.toValue(), "0");
        if (CollectionUtils.isEmpty(jgczmxs)) {
            log.info("没有可执行解挂同步的任务。。。。");
            return;
        }

        // Unhooking takes two hops: the related serials of the inputs select operate details by
        // lsh_2, and those details' own serials become the cksid filter.
        List<String> gllshs = jgczmxs.stream()
                .map(ZBKOperateDetail::getGllsh).distinct().collect(Collectors.toList());
        List<ZBKOperateDetail> ckMxdatas = zbkOperateDetailRepository.findByLsh_2In(gllshs);
        List<String> cksids = ckMxdatas.stream()
                .map(ZBKOperateDetail::getLsh).distinct().collect(Collectors.toList());
        String cksidsStr = String.join(",", cksids);
        String filterStr = "Q_f_cksid_S_IN=" + cksidsStr;
        if (CollectionUtils.isNotEmpty(getNonSyncZblxs())) {
            filterStr += ";Q_f_cklx_S_NOTIN=" + String.join(",", nonSyncZblxs);
        }
        List<ZgckXmxx> zgckXmxxes = zgckXmxxService.findByFilter(filterStr);
        for (ZgckXmxx zgckXmxx : zgckXmxxes) {
            JSONObject result = zbsyncService.cxggZbgx(zgckXmxx.getXmid());
            log.info(zgckXmxx.getXmmc() + "挂钩补充耕地指标信息（占补关系）解挂结果：{}", result);
        }
    }

    /**
     * 5.2.7. 建设项目挂钩补充耕地指标信息（占补关系）核销（省级获取）定时任务
     */
    @Scheduled(cron = "${ministerial.hxZbgx.cron}")
    public void hxZbgx() {
        log.info("执行5.2.7. 建设项目挂钩补充耕地指标信息（占补关系）核销（省级获取）定时任务。。。。");
        // Passes null, leaving the scope of the write-off to ZbsyncService.
        zbsyncService.hxZbgx(null);
    }

    /**
     * 5.2.8. 获取基础指标库数据(含各类指标)定时任务。
     */
    @Scheduled(cron = "${ministerial.getAllzb.cron}")
    public void getAllzb() {
        log.info("执行5.2.8. 获取基础指标库数据(含各类指标)定时任务。。。。");
        String code = pcode.substring(0, 2) + "%";
        List<Region> regions = regionService.queryAllRegionByCode(code, null);
        for (Region region : regions) {
            // Pulls the full quota data for each region in the province, with the second argument
            // null.
            JSONObject result = zbsyncService.getAllzb(region.getCode(), null);
            log.info(region.getName() + "获取基础指标库数据(含各类指标)结果：{}", result);
        }
    }

    /**
     * 5.2.9. 获取部级操作指标操作明细定时任务。。
     */
    @Scheduled(cron = "${ministerial.getAllzbczmx.cron}")
    public void getAllzbczmx() {
        log.info("执行5.2.9. 获取部级操作指标操作明细定时任务。。。。");
        // Pulls the operate details once for the whole pcode.
        JSONObject result = zbsyncService.getAllzbczmx(pcode, null);
        log.info(pcode + "获取基础指标库数据(含各类指标)结果：{}", result);
    }

}

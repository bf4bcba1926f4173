/*
 * Polls a remote land-cloud service for the outcome of field-check imports and records the results
 * locally, only when the verify type is "gty" and the scheduler state property is "true". start
 * loads pending OutCheckGty records (state 1), groups them by import id and asks getImportResult
 * about each batch. On success, parseOutResult downloads each record's media into BaseFile rows;
 * on failure, the batch error text is copied onto every record. Once a project has no pending
 * record left, doFlow passes its item to the next workflow step as a system user. Every remote
 * call except the token request goes through getRequest, which attaches a token that getToken
 * caches in Redis.
 */
package com.garralin.schedual.service.impl;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;
import cn.hutool.http.Method;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.onemap.core.domain.system.SimpleRole;
import com.garralin.onemap.core.domain.system.SysUser;
import com.garralin.onemap.core.support.HttpConnectionUtil;
import com.garralin.onemap.zbph.constant.base.XmxxType;
import com.garralin.onemap.zbph.domain.base.ProcessStep;
import com.garralin.onemap.zbph.domain.xfsbcgdlx.XfsbcgdLxXmxx;
import com.garralin.onemap.zbph.domain.xfsbcgdys.XfsbcgdYsXmxx;
import com.garralin.onemap.zbph.service.base.ProcessInstanceService;
import com.garralin.onemap.zbph.service.xfsbcgdlx.XfsbcgdLxXmxxService;
import com.garralin.onemap.zbph.service.xfsbcgdys.XfsbcgdYsXmxxService;
import com.garralin.schedual.service.BusinessVerifyService;
import com.garralin.zhgd.dao.IBaseFileDao;
import com.garralin.zhgd.dao.OutCheckGtyDao;
import com.garralin.zhgd.domain.BaseFile;
import com.garralin.zhgd.domain.OutCheckGty;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@ConditionalOnProperty(name = "business.verify.type", havingValue = "gty")
public class GtyVerifyServiceImpl implements BusinessVerifyService {
    /**
     * Redis key for the JSON token info; getToken reads accessToken and expireTime from it.
     */
    private final String GTY_TOKEN = "gty_token";

    @Value("${project.uploadDir}")
    private String uploadDir;

    /**
     * Only the exact string "true" lets start do any work.
     */
    @Value("${scheduler.outcheckgty.state}")
    private String outcheckgtyState;

    @Value("${project.gty.dir:}")
    protected String gtyDir;

    @Value("${gty.base.url:https://www.landcloud.org.cn:9553}")
    protected String gtyUrl;

    @Value("${gty.store.url:/mdc/v2/storage/tempurl}")
    protected String gtyStore;

    @Value("${gty.token.url:/mdc/v2/auth/tokenByKey}")
    protected String gtyTokenUrl;

    @Value("${gty.import.log.url:/mdc/v2/taskData/import/log}")
    protected String importLog;

    @Value("${gty.queryresult.url:/mdc/v2/taskData/queryDataDetail2}")
    protected String queryResult;

    @Value("${gty.sign.url:/mdc/v2/storage/signUrl}")
    protected String signUrl;

    @Value("${gty.ak:YOUR_APP_KEY}")
    protected String appKey;

    @Value("${gty.sk:YOUR_APP_SECRET}")
    protected String appSecret;

    @Value("${gty.bizId:YOUR_BIZ_ID}")
    protected String bizId;

    @Autowired
    private OutCheckGtyDao outCheckGtyDao;

    @Autowired
    private RedisTemplate redisTemplate;

    @Autowired
    private XfsbcgdLxXmxxService lxXmxxService;

    @Autowired
    private XfsbcgdYsXmxxService ysXmxxService;

    @Autowired
    private IBaseFileDao baseFileDao;

    @Autowired
    private ProcessInstanceService processInstanceService;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void start() {
        if (!"true".equals(outcheckgtyState)) {
            return;
        }
        // State 1 marks records still waiting; the loop below sets 2 for done and 3 for failed.
        List<OutCheckGty> outCheckGties = outCheckGtyDao.findByState(1);
        if(outCheckGties.size() == 0){
            return;
        }
        // Records that share an import id form one remote batch, so the import log is queried once
        // per batch.
        Map<String, List<OutCheckGty>> gtyGroup = outCheckGties.stream().collect(Collectors.groupingBy(OutCheckGty::getImportId));

        for (String importId : gtyGroup.keySet()) {
            //根据importID
            JSONObject importResult = getImportResult(importId);
            Integer state = importResult.getInteger("state");
            //state状态，2：成功，3：失败
            if(state != 2 && state != 3){
                continue;
            }
            List<OutCheckGty> gtyList = gtyGroup.get(importId);
            for (OutCheckGty outCheckGty : gtyList) {
                if(state == 2){
                    try {
                        // A false result (no medias yet) leaves the record at state 1, so it is
                        // polled again next run.
                        boolean result = parseOutResult(outCheckGty);
                        if(result){
                            outCheckGty.setState(2);
                            outCheckGty.setUpdateTime(new Date());
                            outCheckGtyDao.save(outCheckGty);
                        }
                    }catch (Exception ex){
                        outCheckGty.setState(3);
                        outCheckGty.setRemark(ex.getLocalizedMessage());
                        outCheckGty.setUpdateTime(new Date());
                        outCheckGtyDao.save(outCheckGty);
                    }
                }else if(state == 3){
                    // The batch error from result.detailError is copied to each record; unlike the
                    // other two paths, updateTime is not set here.
                    JSONObject result = importResult.getJSONObject("result");
                    outCheckGty.setRemark(result.getString("detailError"));
                    outCheckGty.setState(3);
                    outCheckGtyDao.save(outCheckGty);
                }
            }
        }
        // The grouping reuses the in-memory list whose states were just changed, so a project
        // counts as finished only when none of its loaded records is still at 1 after this run.
        Map<String, List<OutCheckGty>> projectGroup = outCheckGties.stream().collect(Collectors.groupingBy(OutCheckGty::getProjectId));
        for (String projectId : projectGroup.keySet()) {
            List<OutCheckGty> checkGties = projectGroup.get(projectId);
            OutCheckGty noChecked = checkGties.stream().filter(f->f.getState() == 1).findAny().orElse(null);
            if (noChecked == null){
                // The first record's stage code and project id stand for the whole group. An error in
                // advancing one project is printed, and the loop goes on to the next project.
                try {
                    doFlow(checkGties.get(0).getXmjd(), checkGties.get(0).getProjectId());
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean syncTb(String bsm, String dkid, String xmjd) {
        return false;
    }

    /**
     * Any code other than XmxxType.LX.gtyType takes the YS branch. pass runs under a system user
     * built for the current step, with the id list split on commas. The item is then reloaded so
     * that setIswy(1.0) is written over the state pass left, not over the copy fetched before it.
     */
    private void doFlow(String code, String pid){
        if(code.equals(XmxxType.LX.gtyType)){
            XfsbcgdLxXmxx xmxx = lxXmxxService.findById(pid);
            SysUser user = getUser(xmxx.getXzqdm(), "外业核查-系统", xmxx.getProcessId());
            lxXmxxService.pass(Arrays.asList(pid.split(",")),user,"完成外业核查","", "", null);
            xmxx = lxXmxxService.findById(pid);
            xmxx.setIswy(1.0);
            lxXmxxService.saveOrUpdate(xmxx,null);
        }else{
            XfsbcgdYsXmxx xmxx = ysXmxxService.findById(pid);
            SysUser user = getUser(xmxx.getXzqdm(), "外业核查-系统", xmxx.getProcessId());
            ysXmxxService.pass(Arrays.asList(pid.split(",")),user,"完成外业核查","", "", null);
            xmxx = ysXmxxService.findById(pid);
            xmxx.setIswy(1.0);
            ysXmxxService.saveOrUpdate(xmxx,null);
        }
    }

    /**
     * Builds an in-memory user whose id, username and display name are all the given name, with
     * the region code and one role: the first related role of the process's current step. The step
     * must list at least one role, or get(0) throws.
     */
    private SysUser getUser(String xzqdm, String name, String processId){
        ProcessStep processStep = processInstanceService.getCurrentStep(processId);
        SysUser sysUser = new SysUser();
        sysUser.setAlisname(name);
        sysUser.setUsername(name);
        sysUser.setXzqdm(xzqdm);
        sysUser.setId(name);

        Set<SimpleRole> roles = new HashSet<>();
        SimpleRole simpleRole = new SimpleRole();
        simpleRole.setRolename(processStep.getRelatedRoles().get(0));
        roles.add(simpleRole);

        sysUser.setRoles(roles);
        return sysUser;
    }

    /**
     * Fetches the record's result by bsm, downloads each media that has a server path into
     * uploadDir/fruit/<dkId>, and builds one BaseFile per download. Returns false only when medias
     * is empty; skipped entries still give true. Download and parse errors propagate to start,
     * which marks the record failed.
     */
    public Boolean parseOutResult(OutCheckGty outCheckGty) throws Exception{
        JSONObject jsonObject = queryResult(outCheckGty.getBsm());
        JSONArray medias = jsonObject.getJSONArray("medias");
        if(medias.size() == 0){
            return false;
        }
        String dkId = outCheckGty.getDkId();
        Date now = new Date();
        List<BaseFile> baseFiles = new ArrayList<>();
        for (Object media : medias) {
            JSONObject mediaRs = (JSONObject) media;
            String serverPath = mediaRs.getString("serverpath");
            if (StringUtils.isBlank(serverPath)) {
                System.out.println("成果地址为空："+mediaRs.toJSONString());
                continue;
            }
            // The raw server path is exchanged for a signed URL before the download.
            serverPath  = getSignUrl(serverPath);
            String[] serverPathSplit = serverPath.split("\\?")[0].split("/");
            String fileName = serverPathSplit[serverPathSplit.length - 1];
            fileName = fileName.substring(fileName.lastIndexOf('\\') + 1);
            if (StringUtils.isBlank(fileName) || ".".equals(fileName) || "..".equals(fileName)) {
                System.out.println("成果文件名无效："+mediaRs.toJSONString());
                continue;
            }
            //实景影像的存储路径
            String localFolder = uploadDir + "/fruit/" + dkId;
            new File(localFolder).mkdirs();
            HttpConnectionUtil.downLoadFromUrl(serverPath, fileName, localFolder);
            BaseFile baseFile = new BaseFile();
            baseFiles.add(baseFile);
            baseFile.setRelationId(dkId);
            baseFile.setUploadTime(now);
            // Type 1 is a photo whose metadata is built from azimuth, coordinates, user and an
            // epoch-millis time formatted as yyyy-MM-dd HH:mm:ss. Type 2 is a video whose
            // metarecord string is kept as is. Other types get no media type or metadata.
            int fjlx = mediaRs.getInteger("type");
            if(fjlx == 1){
                baseFile.setMediaType("ZP");
                baseFile.setFileType(1);
                JSONObject metaData = new JSONObject();
                metaData.put("psjd", mediaRs.getDouble("azimuth"));
                metaData.put("latitude", mediaRs.getDouble("lat"));
                metaData.put("longitude", mediaRs.getDouble("lon"));
                metaData.put("psry", mediaRs.getString("username"));
                String pssj = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(mediaRs.getLong("time"));
                metaData.put("pssj",pssj);
                baseFile.setMetaData(metaData.toJSONString());
            } else if(fjlx == 2){
                baseFile.setMediaType("SP");
                baseFile.setFileType(3);
                baseFile.setMetaData(mediaRs.getString("metarecord"));
            }
            baseFile.setFileName(fileName);
            baseFile.setCreatePath("/fruit/"+ dkId +"/"+fileName);
            // Format is the text after the last dot, or the whole name when there is no dot.
            baseFile.setFileFormat(fileName.substring(fileName.lastIndexOf(".") + 1));
        }
        if(baseFiles.size() > 0){
            setFilesRelationType(outCheckGty.getXmjd(), baseFiles);
        }
        return true;
    }

    /**
     * Stage codes matching either form of the YS type get CCJZ, all others JHJZ; the whole list is
     * then saved in one call.
     */
    private void setFilesRelationType(String code, List<BaseFile> baseFiles) {
        String relationType = null;
        if(XmxxType.YS.type.equals(code) || XmxxType.YS.gtyType.equals(code)){
            relationType = "CCJZ";
        }else{
            relationType = "JHJZ";
        }
        for (BaseFile baseFile : baseFiles) {
            baseFile.setRelationType(relationType);
        }
        baseFileDao.saveAll(baseFiles);
    }

    /**
     * Posts the URL as a form field and returns the data field read as a String.
     */
    public String getSignUrl(String url) {
        HttpRequest request = getRequest(signUrl, Method.POST);
        request.form("url", url);
        return (String) getRes(request.execute(), signUrl, String.class);
    }

    /**
     * Returns the data object for one record, addressed by bizId and bsm.
     */
    public JSONObject queryResult(String bsm) {
        HttpRequest request = getRequest(queryResult, Method.POST);
        request.form("bizId", bizId);
        request.form("bsm", bsm);
        return (JSONObject) getRes(request.execute(), queryResult, null);
    }

    /**
     * The import log's data holds state and, on failure, result.detailError, as start reads them.
     */
    public JSONObject getImportResult(String id) {
        HttpRequest request = getRequest(importLog, Method.GET);
        request.form("id", id);
        return (JSONObject) getRes(request.execute(), importLog, null);
    }

    /**
     * Requests a temporary storage URL of type gty and returns the data object.
     */
    private JSONObject getTempUrl() {
        HttpRequest request = getRequest(gtyStore, Method.POST);
        request.form("type", "gty");
        return (JSONObject) getRes(request.execute(), gtyStore, null);
    }

    /**
     * Uses the cached accessToken while the current time is not past expireTime; otherwise it
     * fetches a new token and overwrites the cache. For example, expireTime 1000 at time 1001
     * triggers a refresh. The entry is written without a Redis expiry, so expireTime is the only
     * freshness check. If a refresh yields null data, the result is null and the old entry stays.
     */
    public String getToken() {
        String token = null;
        Object obj = redisTemplate.opsForValue().get(GTY_TOKEN);
        if (obj != null) {
            JSONObject jsonObject = JSON.parseObject(obj.toString());
            Long currTime = System.currentTimeMillis();
            Long expireTime = jsonObject.getLong("expireTime");
            if (currTime > expireTime) {
                JSONObject tokenInfo = httpGetToken();
                if (tokenInfo != null) {
                    token = tokenInfo.getString("accessToken");
                    redisTemplate.opsForValue().set(GTY_TOKEN, JSON.toJSONString(tokenInfo));
                }
            } else {
                token = jsonObject.getString("accessToken");
            }
        } else {
            JSONObject tokenInfo = httpGetToken();
            token = tokenInfo.getString("accessToken");
            redisTemplate.opsForValue().set(GTY_TOKEN, JSON.toJSONString(tokenInfo));
        }
        return token;
    }

    /**
     * Sends key and secret as headers. It builds its own request rather than using getRequest,
     * because getRequest itself needs a token.
     */
    private JSONObject httpGetToken() {
        HttpRequest post = HttpUtil.createPost(gtyUrl + gtyTokenUrl);
        post.header("appKey", appKey);
        post.header("appSecret", appSecret);
        return (JSONObject) getRes(post.execute(), gtyTokenUrl, null);
    }

    /**
     * Parses the body as JSON and throws a RuntimeException naming the path and msg unless status
     * equals "true", ignoring case. Otherwise it returns data as a JSONObject when clazz is null,
     * or converted to clazz. A failure in getImportResult therefore propagates out of start.
     */
    private Object getRes(HttpResponse response, String path, Class clazz) {
        JSONObject jsonObject = JSONObject.parseObject(response.body());
        String status = jsonObject.getString("status");
        if (!"true".equalsIgnoreCase(status)) {
            throw new RuntimeException("gty接口【" + path + "】请求异常，" + jsonObject.getString("msg"));
        }
        return clazz == null ? jsonObject.getJSONObject("data") : jsonObject.getObject("data", clazz);
    }

    /**
     * Joins the base URL and path, then adds the sysToken header; getToken runs for every request
     * built.
     */
    private HttpRequest getRequest(String path, Method method) {
        HttpRequest request = HttpUtil.createRequest(method, gtyUrl + path);
        request.header("sysToken", getToken());
        return request;
    }
}

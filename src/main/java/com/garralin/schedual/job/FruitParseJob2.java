/*
 * Pulls one plot's field-check result from the check platform, downloads each returned photo or
 * video under uploadDir/fruit/<dkId>, and records them as BaseFile rows linked to that plot.
 * parseOutResult fetches the result through GtyService, signs and downloads each media path, fills
 * one BaseFile per usable entry, and passes the list to setFilesRelationType, which tags and saves
 * them only for the "fhk" and "jhk" codes. doFlow advances a project's workflow: "jhk" goes
 * through the lx project service and any other code through the ys service. Both routes pass the
 * project as a system user built by getUser, then reload it and set iswy to 1.
 */
package com.garralin.schedual.job;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.onemap.core.domain.system.SimpleRole;
import com.garralin.onemap.core.domain.system.SysUser;
import com.garralin.onemap.core.service.DictService;
import com.garralin.onemap.core.support.HttpConnectionUtil;
import com.garralin.onemap.stxf.service.GtyService;
import com.garralin.onemap.stxf.service.ProjectRcjgProcessService;
import com.garralin.onemap.stxf.service.ProjectRcjgRecordService;
import com.garralin.onemap.zbph.domain.base.ProcessStep;
import com.garralin.onemap.zbph.domain.xfsbcgdlx.XfsbcgdLxXmxx;
import com.garralin.onemap.zbph.domain.xfsbcgdys.XfsbcgdYsXmxx;
import com.garralin.onemap.zbph.service.base.ProcessInstanceService;
import com.garralin.onemap.zbph.service.xfsbcgdlx.XfsbcgdLxXmxxService;
import com.garralin.onemap.zbph.service.xfsbcgdys.XfsbcgdYsXmxxService;
import com.garralin.zhgd.dao.IBaseFileDao;
import com.garralin.zhgd.dao.IProjectRcjgRecordDao;
import com.garralin.zhgd.domain.BaseFile;
import com.garralin.zhgd.domain.OutCheckGty;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class FruitParseJob2 {

    private static final Logger log = LoggerFactory.getLogger(FruitParseJob2.class);

    @Value("${project.uploadDir}")
    private String uploadDir;

    @Value("${workflow.url}")
    private String workFlowUrl;

    @Value("${update.project.state.url}")
    private String updateProjectStateUrl;

    @Autowired
    private DictService dictService;

    @Autowired
    private IBaseFileDao baseFileDao;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    IProjectRcjgRecordDao rcjgRecordDao;

    @Autowired
    ProjectRcjgProcessService projectRcjgProcessService;

    @Autowired
    ProjectRcjgRecordService projectRcjgRecordService;

    @Autowired
    GtyService gtyService;

    @Autowired
    private XfsbcgdLxXmxxService lxXmxxService;

    @Autowired
    private XfsbcgdYsXmxxService ysXmxxService;

    @Autowired
    private ProcessInstanceService processInstanceService;

    /**
     * Throws with the remote "msg" when status is not "true" (case-insensitive), which rolls back
     * the transaction. Returns false when the media array is empty. Otherwise it returns true,
     * even if every entry was skipped.
     */
    @Transactional(rollbackFor = Exception.class)
    public Boolean parseOutResult(OutCheckGty outCheckGty) throws Exception {
        JSONObject jsonObject = gtyService.queryResult(outCheckGty.getBsm());
        String statusResult = jsonObject.getString("status");
        if (!"true".equalsIgnoreCase(statusResult)) {
            throw new Exception(jsonObject.getString("msg"));
        }
        JSONObject checkResult = jsonObject.getJSONObject("data");
        JSONObject feature = checkResult.getJSONObject("feature");
        JSONArray medias = checkResult.getJSONArray("medias");
        if (medias.size() == 0) {
            return false;
        }
        String dkId = outCheckGty.getDkId();
        Date now = new Date();
        List<BaseFile> baseFiles = new ArrayList<>();
        for (Object media : medias) {
            JSONObject mediaRs = (JSONObject) media;
            String serverPath = mediaRs.getString("serverpath");
            // Entries without a server path are logged and skipped, so they produce no BaseFile.
            if (StringUtils.isBlank(serverPath)) {
                log.error("成果地址为空：" + mediaRs.toJSONString());
                continue;
            }
            JSONObject signJO = gtyService.getSignUrl(serverPath);
            serverPath = signJO.getString("data");
            // The signed URL replaces the raw path, and the file name is the last path segment
            // before any query string, e.g. ".../a/b/IMG_1.jpg?sig=x" gives "IMG_1.jpg".
            String[] serverPathSplit = serverPath.split("\\?")[0].split("/");
            String fileName = serverPathSplit[serverPathSplit.length - 1];
            String localFolder = uploadDir + "/fruit/" + dkId;
            // The result of mkdirs is ignored, so an existing per-plot folder is simply reused.
            new File(localFolder).mkdirs();
            HttpConnectionUtil.downLoadFromUrl(serverPath, fileName, localFolder);
            BaseFile baseFile = new BaseFile();
            // The record is added to the list before its fields are set. The same object keeps
            // being filled below.
            baseFiles.add(baseFile);
            baseFile.setRelationId(dkId);
            baseFile.setUploadTime(now);
            // Type 1 is a photo ("ZP", fileType 1) whose metadata is rebuilt from azimuth, lat,
            // lon, username and time. Type 2 is a video ("SP", fileType 3) that keeps metarecord
            // as is. Any other type is still saved, but with no media type or metadata.
            int fjlx = mediaRs.getInteger("type");
            if (fjlx == 1) {
                baseFile.setMediaType("ZP");
                baseFile.setFileType(1);
                JSONObject metaData = new JSONObject();
                metaData.put("psjd", mediaRs.getDouble("azimuth"));
                metaData.put("latitude", mediaRs.getDouble("lat"));
                metaData.put("longitude", mediaRs.getDouble("lon"));
                metaData.put("psry", mediaRs.getString("username"));
                // The time value is taken as epoch milliseconds and formatted in the JVM's default
                // time zone.
                String pssj = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(mediaRs.getLong("time"));
                metaData.put("pssj", pssj);
                baseFile.setMetaData(metaData.toJSONString());
            } else if (fjlx == 2) {
                baseFile.setMediaType("SP");
                baseFile.setFileType(3);
                baseFile.setMetaData(mediaRs.getString("metarecord"));
            }
            baseFile.setFileName(fileName);
            baseFile.setCreatePath("/fruit/" + dkId + "/" + fileName);
            // The format is the text after the last dot. A name with no dot gives lastIndexOf -1,
            // so the whole name is used, e.g. "clip" stays "clip".
            baseFile.setFileFormat(fileName.substring(fileName.lastIndexOf(".") + 1));
        }
        if (baseFiles.size() > 0) {
            setFilesRelationType(outCheckGty.getXmjd(), outCheckGty.getProjectId(), baseFiles, getTableNameByCode(outCheckGty.getXmjd()));
        }
        return true;
    }

    /**
     * 获取监护控等信息
     *
     * @param code      五大检查简称
     * @param projectId 项目id
     */
    private String getJhkFhkInfo(String code, String projectId) {
        // "jhk" reads the lx project and any other code reads the ys project, returning that
        // project's process state.
        String state = "";
        if ("jhk".equals(code)) {
            XfsbcgdLxXmxx xmxx = lxXmxxService.findById(projectId);
            state = xmxx.getProcessState();
        } else {
            XfsbcgdYsXmxx xmxx = ysXmxxService.findById(projectId);
            state = xmxx.getProcessState();
        }
        return state;
    }


    /**
     * 根据检查代码获取表名
     */
    private String getTableNameByCode(String code) {
        // Codes not listed, including "jd"/"hj" variants spelled differently, return null.
        String tableName = null;
        switch (code) {
            case "jhk":
                tableName = "tb_zbph_bcgdlx_xmxx";
                break;
            case "fhk":
                tableName = "tb_zbph_bcgdys_xmxx";
                break;
            case "rcjg":
                tableName = "v_project_rcjg_record";
                break;
            case "jd":
                tableName = "tb_project_gdbh_cbbcgd_zbk_jd";
                break;
            case "hj":
                tableName = "tb_project_gdbh_cbbcgd_zbk_hj";
                break;
            default:
                break;
        }
        return tableName;
    }


    /**
     * 设置附件关联检查阶段
     *
     * @param code      五大检查缩写
     * @param projectId 项目id
     * @param baseFiles 附件列表
     */
    private void setFilesRelationType(String code, String projectId, List<BaseFile> baseFiles, String tableName) {
        // Only "fhk" and "jhk" reach saveAll. For other codes the files are downloaded, but no
        // BaseFile is persisted here.
        if ("fhk".equals(code) || "jhk".equals(code)) {
            String checkState = getJhkFhkInfo(code, projectId);
            String relationType = null;
            if ("fhk".equals(code)) {
                if ("p05".equals(checkState)) {
                    relationType = "CCJZ";
                } else {
                    relationType = "ZGJZ";
                }
                //默认改为初次进展
                relationType = "CCJZ";
            } else if ("jhk".equals(code)) {
                // Files from a "jhk" project are tagged "JHJZ".
                relationType = "JHJZ";
            }

            for (BaseFile baseFile : baseFiles) {
                baseFile.setRelationType(relationType);
            }
            // All records are saved in one call, inside parseOutResult's transaction.
            baseFileDao.saveAll(baseFiles);
        }

    }

    @Transactional(rollbackFor = Exception.class)
    public void doFlow(String code, String projectId) {
        // The comparison is on the literal, so a null code does not throw and falls through to the
        // ys flow.
        if ("jhk".equals(code)) {
            lxUploadFlow(projectId);
        } else {
            ysUploadFlow(projectId);
        }
    }

    /**
     * 执行工作流流程监护控、复核控外业核查
     */
    private void doJhkFhkFlow(String code, String projectId, String tableName) {
        JSONArray data = new JSONArray();
        JSONObject jo = new JSONObject();
        data.add(jo);
        jo.put("f_check_state", "p06");
        jo.put("f_iswy", 1);
        jo.put("f_id", projectId);

        // The data parameter is the one-element JSON array text that sets check state p06 and iswy
        // 1 for the project id.
        String postStr = String.format("data=%s&tableName=%s", data, tableName);
        String result = HttpConnectionUtil.AccessUrl(this.updateProjectStateUrl, postStr);
        JSONObject jsonObject = JSONObject.parseObject(result);
        // An "OK" status (case-insensitive) returns. Any other status throws the remote message. A
        // null parse result throws with the raw response.
        if (jsonObject != null) {
            String status = jsonObject.getString("status");
            if ("OK".equalsIgnoreCase(status)) {
                return;
            } else {
                throw new RuntimeException(jsonObject.getString("message"));
            }
        }

        throw new RuntimeException("流程接口调用失败, result=" + result);
    }

    /**
     * 提交监护控外业核查流程
     */
    @Transactional(rollbackFor = Exception.class)
    protected void lxUploadFlow(String xmid) {
        XfsbcgdLxXmxx xmxx = lxXmxxService.findById(xmid);
        // The acting user is synthetic, with its role taken from the project's current process
        // step.
        SysUser user = getUser(xmxx.getXzqdm(), "外业核查-系统", xmxx.getProcessId());
        // The id is split on commas for pass, while findById above used the whole string.
        lxXmxxService.pass(Arrays.asList(xmid.split(",")), user, "完成外业核查", "", "", null);
        // The project is reloaded after pass so that iswy is set on the state that pass left
        // behind.
        xmxx = lxXmxxService.findById(xmid);
        xmxx.setIswy(1d);
        lxXmxxService.saveOrUpdate(xmxx, null);

    }

    /**
     * 提交复核控外业核查流程
     */
    @Transactional(rollbackFor = Exception.class)
    protected void ysUploadFlow(String xmid) {
        XfsbcgdYsXmxx xmxx = ysXmxxService.findById(xmid);
        SysUser user = getUser(xmxx.getXzqdm(), "外业核查-系统", xmxx.getProcessId());
        ysXmxxService.pass(Arrays.asList(xmid.split(",")), user, "完成外业核查", "", "", null);
        xmxx = ysXmxxService.findById(xmid);
        xmxx.setIswy(1d);
        ysXmxxService.saveOrUpdate(xmxx, null);
    }

    /**
     * Builds an in-memory user whose id, username and alias are all the given name, with one role:
     * the first related role of the current step. An empty role list throws
     * IndexOutOfBoundsException.
     */
    private SysUser getUser(String xzqdm, String name, String processId) {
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
}

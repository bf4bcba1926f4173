/*
 * Unzips an uploaded field-result package, reads its SQLite metas.db, matches each survey record
 * to a plot row in the main database, gathers that plot's photos and videos as BaseFile rows, then
 * saves them and pushes one workflow step over HTTP. execute does the parsing and picks one of
 * three private flow methods; each checks the project's process state, stamps a relation type on
 * every gathered file, saves them and posts to workflow.url. A bad state, a failed lookup or a
 * non-OK reply throws, which rolls back the database writes of the transaction. All records feed
 * one shared file list.
 */
package com.garralin.schedual.job;

import com.alibaba.fastjson.JSONObject;
import com.garralin.onemap.core.domain.DictValue;
import com.garralin.onemap.core.service.DictService;
import com.garralin.onemap.core.support.HttpConnectionUtil;
import com.garralin.onemap.core.support.Zip4jUtil;
import com.garralin.onemap.stxf.service.ProjectRcjgProcessService;
import com.garralin.onemap.stxf.service.ProjectRcjgRecordService;
import com.garralin.onemap.stxf.utils.ResultSetInfo;
import com.garralin.onemap.stxf.utils.SqlliteConnTool;
import com.garralin.schedual.constants.TableConstant;
import com.garralin.zhgd.dao.IBaseFileDao;
import com.garralin.zhgd.dao.IProjectRcjgRecordDao;
import com.garralin.zhgd.domain.BaseFile;
import com.garralin.zhgd.domain.ProjectGdbhCbbcgdFruitRecord;
import com.garralin.zhgd.domain.ProjectRcjgProcess;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * @description: 外业成果包解析作业
 */
@Component
public class FruitParseJob {

    private static final Logger log = LoggerFactory.getLogger(FruitParseJob.class);

    /**
     * Root upload directory: packages unzip under <uploadDir>/fruit/<uuid>, and stored media paths
     * are made relative by removing this prefix.
     */
    @Value("${project.uploadDir}")
    private String uploadDir;
    /**
     * Workflow endpoint that every flow method posts its form-style string to, expecting a JSON
     * reply with status and message fields.
     */
    @Value("${workflow.url}")
    private String workFlowUrl;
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

    /**
     * rollbackFor Exception makes checked exceptions such as IOException or SQLException roll back
     * too; the HTTP workflow call already sent is not undone by a rollback.
     */
    @Transactional(rollbackFor = Exception.class)
    public void execute(ProjectGdbhCbbcgdFruitRecord fruitRecord) throws Exception {

        Date now = new Date();

        //解压地址
        String fruitOutDir = this.uploadDir + "/fruit/";
        // The uuid is the path segment between fruit/ and the file name: for path
        // /up/fruit/ab12/pkg.zip and name pkg.zip, indexOf("fruit") + 6 points past fruit/ and the
        // end stops one before pkg.zip, giving ab12. The path must contain fruit, a separator and
        // the name, or substring throws.
        String uuid = fruitRecord.getPath().substring(fruitRecord.getPath().indexOf("fruit") + 6, fruitRecord.getPath().indexOf(fruitRecord.getName()) - 1);
        fruitOutDir = fruitOutDir + uuid;

        String path = fruitRecord.getPath();
        File zipfile = new File(path);
        // The archive must hold a top-level folder named like the file without its extension,
        // since everything below reads from that folder.
        Zip4jUtil.unzip(path, fruitOutDir, null);

        //获取任务字典项
        List<DictValue> dictValues = dictService.queryDictValuesByDictKey("cloud-task");

        // For name pkg.zip the folder is pkg; a name with no dot makes lastIndexOf return -1 and
        // substring throw.
        File unzipFile = new File(fruitOutDir + "/" + fruitRecord.getName().substring(0, fruitRecord.getName().lastIndexOf(".")));
        // listFiles returns null when that folder is missing; the array is only walked once a
        // media row is found for a resolved record.
        File[] files = unzipFile.listFiles();
        String dbPath = fruitOutDir + "/" + fruitRecord.getName().substring(0, fruitRecord.getName().lastIndexOf(".")) + "/metas.db";
        // The SQLite connection opened here is closed in the finally block after all records are
        // read.
        SqlliteConnTool sqlliteConnTool = new SqlliteConnTool(dbPath);

        // code and ys_xmbh belong to the record being read. flowCode and flowXmbh keep the last
        // record whose task code and plot table resolved. The final workflow push uses only those,
        // so if no record resolves, flowCode stays null and the switch at the end throws.
        String code = null, ys_xmbh = null, flowCode = null, flowXmbh = null;
        // Columns are read by position below, so the select order taskId, tbId, ys_xmbh, tbbh, klx
        // must stay as it is.
        String sql = "select taskId, id as tbId, ys_xmbh, tbbh, klx from records";
        List<BaseFile> baseFiles = new ArrayList<>();
        try {
            ResultSetInfo resultSetInfo = sqlliteConnTool.doQuery(sql);
            ResultSet resultSet = resultSetInfo.getResultSet();
            while (resultSet.next()) {
                String taskId = resultSet.getString(1);
                String tbId = resultSet.getString(2);
                ys_xmbh = resultSet.getString(3);
                // Tabs and line breaks are stripped because the project number is matched by
                // equality in the later SQL queries.
                ys_xmbh = ys_xmbh.replace("\t", "").replace("\n", "").replace("\r", "");
                String tbbh = resultSet.getString(4);
                String klx = resultSet.getString(5);
                // The record's taskId is matched against the item values of the cloud-task
                // dictionary; the first match's item text becomes the task code, and unmatched
                // records are skipped.
                List<DictValue> values = dictValues.stream().filter(one -> taskId.equals(one.getItemValue())).collect(Collectors.toList());
                if (values.size() == 0) {
                    log.error("taskId【{}】不存在", taskId);
                    continue;
                }
                code = values.get(0).getItemText();

                //查询地块编码主键
                String tableName = null;
                // jhk and fhk map straight to their table; rcjg, jd and hj fall through to pick
                // the review or temporary table from klx. Example: code hj with klx lsk gives
                // XZGDFW_LSK, while any other code or klx leaves tableName null and the record is
                // skipped.
                switch (code) {
                    case "jhk":
                        //计划库
                        tableName = TableConstant.XZGDFW_JHK;
                        break;
                    case "fhk":
                        //复核库
                        tableName = TableConstant.XZGDFW_FHK;
                        break;
                    case "rcjg":
                        //管护期
                    case "jd":
                        //解冻验收
                    case "hj":
                        //核减
                        //看地块是来源于什么表：复核库还是临时库
                        if ("fhk".equals(klx)) {
                            tableName = TableConstant.XZGDFW_FHK;
                        } else if ("lsk".equals(klx)) {
                            tableName = TableConstant.XZGDFW_LSK;
                        }
                        break;
                }
                if (StringUtils.isBlank(tableName)) {
                    log.error("cloud-task字典项配置错误，code【{}】不存在", code);
                    continue;
                }
                flowCode = code;
                flowXmbh = ys_xmbh;

                Object[] params;
                // For hj the plot is found in the hjdk table: the newest record with result state
                // 6 gives the project id, that project's hj row gives f_id, and the plot is then
                // matched by that id and tbbh.
                if ("hj".equals(code)) {
                    //核减：由核减记录id和地块编号确定地块
                    sql = "select f_project_id from v_project_rcjg_record where f_code = ? and f_result_state = 6 order by f_judge_matter_time desc";
                    List<Map<String, Object>> list = jdbcTemplate.queryForList(sql, ys_xmbh);
                    params = new Object[]{ys_xmbh};
                    if (list.size() > 0) {
                        String projectId = list.get(0).get("f_project_id").toString();
                        sql = "select f_id from tb_project_gdbh_cbbcgd_zbk_hj where f_project_id = ?";
                        // queryForMap needs exactly one row and throws for zero or several, so the
                        // null check below only catches a row whose f_id is null.
                        Map<String, Object> map = jdbcTemplate.queryForMap(sql, projectId);
                        Object hjId = map.get("f_id");
                        if (hjId == null) {
                            log.error("找不到核减记录， projectId=【{}】", projectId);
                            continue;
                        }
                        //去核减地块表查询地块id
                        sql = "select f_id from tb_project_gdbh_cbbcgd_hjsq_hjdk " +
                                "where f_hj_id = ? " +
                                "and f_dikuai_no = ?";
                        params = new Object[]{hjId.toString(), tbbh};
                    }
                } else {
                    // tableName here can only be one of the TableConstant names chosen by the
                    // switch above.
                    sql = "select f_id from " + tableName + " where f_ys_xmbh = ? and f_dikuai_no = ?";
                    params = new Object[]{ys_xmbh, tbbh};
                }

                // When several plots match, the first row's f_id is used.
                List<Map<String, Object>> dkIdList = jdbcTemplate.queryForList(sql, params);
                if (dkIdList.size() == 0) {
                    log.error("xmbh【{}】,tbbh【{}】找不到唯一地块", ys_xmbh, tbbh);
                    continue;
                }
                String dkId = dkIdList.get(0).get("f_id").toString();

                //查询图斑附件
                sql = "select * from medias where tbid = '" + String.valueOf(tbId).replace("'", "''") + "'";
                // Single quotes in tbId are doubled so the value stays one SQL string literal; a
                // null tbId becomes the text null.
                ResultSetInfo mediaInfo = sqlliteConnTool.doQuery(sql);
                ResultSet mediaRs = mediaInfo.getResultSet();
                while (mediaRs.next()) {
                    BaseFile baseFile = new BaseFile();
                    baseFile.setRelationId(dkId);
                    baseFile.setUploadTime(now);

                    //附件类型
                    int fjlx = mediaRs.getInt("fjlx");
                    // fjlx 1 is stored as a photo with file type 1 and a JSON built from the psjd,
                    // lat, lon, username and pssj columns; 2 as a video with file type 3 and the
                    // raw metarecord text; any other value leaves type and metadata unset.
                    if (fjlx == 1) {
                        //照片
                        baseFile.setMediaType("ZP");
                        baseFile.setFileType(1);
                        //元数据信息
                        JSONObject metaData = new JSONObject();
                        metaData.put("psjd", mediaRs.getDouble("psjd"));
                        metaData.put("latitude", mediaRs.getDouble("lat"));
                        metaData.put("longitude", mediaRs.getDouble("lon"));
                        metaData.put("psry", mediaRs.getString("username"));
                        metaData.put("pssj", mediaRs.getString("pssj"));
                        baseFile.setMetaData(metaData.toJSONString());
                    } else if (fjlx == 2) {
                        //视频
                        baseFile.setMediaType("SP");
                        baseFile.setFileType(3);
                        //元数据信息
                        baseFile.setMetaData(mediaRs.getString("metarecord"));
                    }

                    //附件存放地址
                    //先找地块目录
                    String mediaId = mediaRs.getString("id");
                    // Media files sit in a folder named tbbh(tbId), for example 12(7) for tbbh 12
                    // and tbId 7; the outer break stops at the first such folder even if the media
                    // id is not found in it.
                    for (File mediaFileDir : files) {
                        String name = tbbh + "(" + tbId + ")";
                        if (mediaFileDir.getName().equals(name)) {
                            File[] medias = mediaFileDir.listFiles();

                            for (File media : medias) {
                                // A file matches when its name minus extension equals the media
                                // id, so m1.jpg matches id m1; a file name without a dot makes
                                // substring throw.
                                if (mediaId.equals(media.getName().substring(0, media.getName().lastIndexOf(".")))) {
                                    // 统一路径分隔符为 '/'
                                    String mediaPath = media.getAbsolutePath().replace("\\", "/");
                                    // With uploadDir /up, a file at
                                    // /up/fruit/ab12/pkg/12(7)/m1.jpg is stored as
                                    // /fruit/ab12/pkg/12(7)/m1.jpg.
                                    String storePath = mediaPath.replace(this.uploadDir, "");
                                    baseFile.setCreatePath(storePath);
                                    baseFile.setFileName(media.getName());
                                    baseFile.setFileFormat(media.getName().substring(media.getName().lastIndexOf(".") + 1));
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    // Only media whose file was located are saved; the rest are logged and
                    // dropped.
                    if (StringUtils.isNotBlank(baseFile.getCreatePath())) {
                        baseFiles.add(baseFile);
                    } else {
                        log.error("medias表id【{}】的附件实体未找到", mediaId);
                    }
                }
            }
        } finally {
            // 成果包数据库用完即关闭，解析成功或失败都释放其文件句柄
            sqlliteConnTool.close();
        }

        //流程推送
        String tableName = null;
        // Every collected file goes into the one flow chosen by the last resolved record's code and
        // project number.
        switch (flowCode) {
            // Each case names the main table whose workflow is advanced; these five cases cover
            // every code that can have set flowCode above.
            case "jhk":
                //计划库
                tableName = "tb_project_gdbh_cbbcgd_jhk";
                doJhkFhkFlow(zipfile, flowCode, flowXmbh, baseFiles, tableName);
                break;
            case "fhk":
                //复核库
                tableName = "tb_project_gdbh_cbbcgd_fhk";
                doJhkFhkFlow(zipfile, flowCode, flowXmbh, baseFiles, tableName);
                break;
            case "rcjg":
                //管护期
                tableName = "v_project_rcjg_record";
                doRcjgFlow(zipfile, flowXmbh, baseFiles, tableName);
                break;
            case "jd":
                //解冻验收
                tableName = "tb_project_gdbh_cbbcgd_zbk_jd";
                doJdHjFlow(zipfile, flowCode, flowXmbh, baseFiles, tableName);
                break;
            case "hj":
                //核减
                tableName = "tb_project_gdbh_cbbcgd_zbk_hj";
                doJdHjFlow(zipfile, flowCode, flowXmbh, baseFiles, tableName);
                break;
        }

    }

    /**
     * Finds the project through the newest result-state-6 record for this project number; when
     * none exists it returns without saving files or calling the workflow. jd needs check state
     * p1, hj accepts p1 or p4 with check result 3, and each file is tied to the row's f_id before
     * saving and posting.
     */
    private void doJdHjFlow(File zipfile, String code, String ys_xmbh, List<BaseFile> baseFiles, String tableName) throws IOException {

        String sql = "select f_project_id from v_project_rcjg_record where f_code = ? and f_result_state = 6 order by f_judge_matter_time desc";
        List<Map<String, Object>> list = jdbcTemplate.queryForList(sql, ys_xmbh);
        if (list.size() > 0) {
            String projectId = list.get(0).get("f_project_id").toString();
            sql = "select f_process_id, f_check_state, f_id";
            if ("hj".equals(code)) {
                // f_check_result is selected only for hj; for jd it is absent and map.get yields
                // null.
                sql += ", f_check_result ";
            }
            sql += " from " + tableName + " where f_project_id = ?";
            // Exactly one row must match the project id, or queryForMap throws.
            Map<String, Object> map = jdbcTemplate.queryForMap(sql, projectId);
            String processId = map.get("f_process_id").toString();
            String jdId = map.get("f_id").toString();
            Object checkState = map.get("f_check_state");
            Object checkResult = map.get("f_check_result");

            if ("jd".equals(code)) {
                if (!(checkState != null && "p1".equals(checkState.toString()))) {
                    throw new RuntimeException("解冻项目编号：【" + ys_xmbh + "】流程状态出错");
                }
            } else if ("hj".equals(code)) {
                if (!(checkState != null && ("p1".equals(checkState.toString())
                        || ("p4".equals(checkState.toString()) && checkResult != null && "3".equals(checkResult.toString()))))) {
                    throw new RuntimeException("解冻项目编号：【" + ys_xmbh + "】流程状态出错");
                }
            }

            // Each file's relation type holds the jd or hj row id, linking the file to that row.
            for (BaseFile baseFile : baseFiles) {
                baseFile.setRelationType(jdId);
            }
            baseFileDao.saveAll(baseFiles);


            //更新流程：
            String postStr = String.format("ids=%s&tableName=%s", processId, tableName);
            // Example body: processId 42 with the jd table gives
            // ids=42&tableName=tb_project_gdbh_cbbcgd_zbk_jd; the values are not URL-encoded.
            String result = HttpConnectionUtil.AccessUrl(this.workFlowUrl, postStr);
            // An empty or null reply parses to null and counts as a failed call; a status other
            // than OK, compared ignoring case, throws with the server's message.
            JSONObject jsonObject = JSONObject.parseObject(result);
            if (jsonObject == null) {
                throw new RuntimeException("流程接口调用失败, result=" + result);
            } else {
                String status = jsonObject.getString("status");
                if (!"OK".equalsIgnoreCase(status)) {
                    throw new RuntimeException(jsonObject.getString("message"));
                }
            }
        }
    }

    /**
     * Reads the process row by project number from the jhk or fhk table, checks its state, tags
     * every file with a relation type, saves them and posts the process id and table to the
     * workflow; queryForMap requires exactly one matching row.
     */
    private void doJhkFhkFlow(File zipfile, String code, String ys_xmbh, List<BaseFile> baseFiles, String tableName) throws IOException {
        String sql = "select f_process_id, f_check_state";
        if ("fhk".equals(code)) {
            sql += ", f_check_result ";
        }
        sql += " from " + tableName + " where f_code = ?";
        Map<String, Object> map = jdbcTemplate.queryForMap(sql, ys_xmbh);
        String processId = map.get("f_process_id").toString();
        String checkState = map.get("f_check_state").toString();
        Object checkResult = map.get("f_check_result");

        // jhk must be at p21; fhk must be at p1, or at p4 with check result 3.
        if ("jhk".equals(code)) {
            if (!"p21".equals(checkState)) {
                throw new RuntimeException("计划库项目编号：【" + ys_xmbh + "】流程状态出错");
            }
        } else if ("fhk".equals(code)) {
            if (!("p1".equals(checkState)
                    || ("p4".equals(checkState) && checkResult != null && "3".equals(checkResult.toString())))) {
                throw new RuntimeException("复核库项目编号：【" + ys_xmbh + "】流程状态出错");
            }
        }

        // Relation type follows the state that passed: fhk at p1 gives CCJZ, fhk at p4 with result
        // 3 gives ZGJZ, and jhk gives JHJZ.
        String relationType = null;
        if ("fhk".equals(code)) {
            if ("p1".equals(checkState)) {
                relationType = "CCJZ";
            } else {
                relationType = "ZGJZ";
            }
        } else if ("jhk".equals(code)) {
            relationType = "JHJZ";
        }

        for (BaseFile baseFile : baseFiles) {
            baseFile.setRelationType(relationType);
        }
        baseFileDao.saveAll(baseFiles);


        //更新流程：
        String postStr = String.format("ids=%s&tableName=%s", processId, tableName);
        // Same reply rule as the jd and hj flow: a null parse or a non-OK status throws, undoing
        // the saved files.
        String result = HttpConnectionUtil.AccessUrl(this.workFlowUrl, postStr);
        JSONObject jsonObject = JSONObject.parseObject(result);
        if (jsonObject != null) {
            String status = jsonObject.getString("status");
            if (!"OK".equalsIgnoreCase(status)) {
                throw new RuntimeException(jsonObject.getString("message"));
            }
        } else {
            throw new RuntimeException("流程接口调用失败, result=" + result);
        }
    }

    /**
     * Takes the record in result state 2 or 7 for this project number, adds a new process record
     * whose id every file is tied to, saves the files and posts only the process id, without a
     * table name.
     */
    private void doRcjgFlow(File zipfile, String ys_xmbh, List<BaseFile> baseFiles, String tableName) throws IOException {

        String sql = "select f_process_id, f_id, f_result_state from " + tableName + " where f_code = ? and (f_result_state = 2 or f_result_state = 7)";
        // The query already limits to states 2 and 7, and queryForMap throws if no such record or
        // more than one exists.
        Map<String, Object> recordMap = jdbcTemplate.queryForMap(sql, ys_xmbh);
        String processId = recordMap.get("f_process_id").toString();
        String recordId = recordMap.get("f_id").toString();
        Object checkState = recordMap.get("f_result_state");

        if (checkState != null && ("2".equals(checkState.toString()) || "7".equals(checkState.toString()))) {
            //新增管护期过程记录，附件关联到该记录
            ProjectRcjgProcess projectRcjgProcess = projectRcjgProcessService.addOne(recordId);
            for (BaseFile baseFile : baseFiles) {
                baseFile.setRelationType(projectRcjgProcess.getId());
            }
            baseFileDao.saveAll(baseFiles);

            //更新流程：
            String postStr = String.format("ids=%s", processId);
            String result = HttpConnectionUtil.AccessUrl(this.workFlowUrl, postStr);
            JSONObject jsonObject = JSONObject.parseObject(result);
            if (jsonObject != null) {
                String status = jsonObject.getString("status");
                // Only an OK status reaches the branch that sets the record state to 4; anything
                // else throws with the server's message.
                if (!"OK".equalsIgnoreCase(status)) {
                    throw new RuntimeException(jsonObject.getString("message"));
                } else {
                    //流程提交成功，改成已提交
                    projectRcjgRecordService.updateRcjgRecordState(4, recordId);
                }
            } else {
                throw new RuntimeException("流程接口调用失败, result=" + result);
            }
        } else {
            throw new RuntimeException("管护期项目编号：【" + ys_xmbh + "】流程状态出错");
        }
    }
}

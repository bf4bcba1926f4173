/*
 * Polls the field-verification service for import progress and, when an import has finished, pulls
 * each plot's result media, downloads the files under uploadDir/fruit/<dkid>, and records them as
 * BaseFile rows linked to the plot. start hands the polling cycle to the inherited startVerify.
 * manageInfo reads the state of one importId and then runs parseOutResult for each OutCheckGty
 * record, saving state 2 on success or 1 on failure through outCheckGtyDao. syncTb runs the same
 * parsing for a single record built on the spot, and isComplete reports whether every record in a
 * group has reached state 2.
 */
package com.garralin.schedual.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.onemap.core.support.HttpConnectionUtil;
import com.garralin.onemap.zbph.constant.base.XmxxType;
import com.garralin.onemap.zbph.supoort.GtyGWApiUtil;
import com.garralin.schedual.service.BusinessVerifyService;
import com.garralin.zhgd.dao.IBaseFileDao;
import com.garralin.zhgd.domain.BaseFile;
import com.garralin.zhgd.domain.OutCheckGty;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@ConditionalOnProperty(name = "business.verify.type", havingValue = "gty-yngcy")
public class GtyYngcyVerifyServiceImpl extends AbstracGtyVerifyServiceImpl implements BusinessVerifyService {

    private static final Logger log = LoggerFactory.getLogger(GtyYngcyVerifyServiceImpl.class);

    /**
     * Root for downloaded results; "/fruit/" and the plot id are appended directly, so the value
     * needs no trailing separator.
     */
    @Value("${project.uploadDir}")
    private String uploadDir;

    @Autowired
    private GtyGWApiUtil gtyGWApiUtil;

    @Autowired
    private IBaseFileDao baseFileDao;

    /**
     * 启动外业核查数据同步任务
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void start() {
        // Runs inside one transaction that rolls back on any Exception, not only on runtime
        // exceptions.
        super.startVerify();
    }

    /**
     * 核查结果同步到图斑
     *
     * @param bsm   外业项目中标识码
     * @param dkid  一张图范围内地块id
     * @param xmjd  项目阶段
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean syncTb(String bsm, String dkid,String xmjd) throws Exception {
        //构建出外业核查结果辅助表
        OutCheckGty outCheckGty = OutCheckGty.builder().bsm(bsm).dkId(dkid).xmjd(xmjd).build();
        // Returns false when the service has no media for this bsm and true once rows are saved;
        // unlike manageInfo it never sets or saves the record's state.
        return parseOutResult(outCheckGty);
    }

    /**
     * All records in gtyList share the one importId; only states 3 and 4 are handled, so any other
     * state leaves every record untouched until a later poll.
     */
    @Override
    public void manageInfo(String importId, List<OutCheckGty> gtyList) {
        //3-导入完成，4-导入失败
        JSONObject importResult = gtyGWApiUtil.getImportResult(importId);
        log.info("根据importId查询导入进度结果：{}",importResult);
        Integer state = importResult.getInteger("state");
        if(state==3 || state ==4){
            log.info("导入状态：{}",state);
            for (OutCheckGty outCheckGty : gtyList) {
                //导入成功
                if(state==3){
                    // Each record has its own try, so one failing record is marked failed while
                    // the loop goes on with the rest.
                    try {
                        //解析结果
                        boolean result = parseOutResult(outCheckGty);
                        log.info("导入状态：{},解析结果：{}",state,result);
                        //业务状态，1-导入失败，2-导入成功
                        if(result){
                            //标识为导入成功
                            outCheckGty.setState(2);
                            outCheckGty.setUpdateTime(new Date());
                            //更新外业核查辅助表
                            outCheckGtyDao.save(outCheckGty);
                        }else {
                            //无成果，跳过该记录，下次轮询再解析
                            continue;
                        }
                    } catch (Exception e) {
                        // The exception text is kept in remark and the record is saved with state
                        // 1, so it is not retried as an unparsed success.
                        e.printStackTrace();
                        //标识为导入失败
                        outCheckGty.setState(1);
                        outCheckGty.setRemark(e.getLocalizedMessage());
                        outCheckGty.setUpdateTime(new Date());
                        //更新外业核查辅助表
                        outCheckGtyDao.save(outCheckGty);
                    }
                }
                //导入失败
                else if(state==4){
                    // The service's remark for the whole import is copied onto every record of the
                    // list.
                    outCheckGty.setRemark(importResult.getString("remark"));
                    outCheckGty.setState(1);
                    //更新外业核查辅助表
                    outCheckGtyDao.save(outCheckGty);
                }
            }
        }
    }

    /**
     * 核查数据是否已全部导入完成
     *
     * @param gtyList 同一核查任务和地块的外业核查辅助信息
     */
    @Override
    public Boolean isComplete(List<OutCheckGty> gtyList) {
        // allMatch on an empty list yields true, so an empty group counts as complete.
        return gtyList.stream().allMatch(f -> f.getState() == 2);
    }

    /**
     * 将外业返回结果解析到一张图对应地块中
     *
     * @param outCheckGty 外业核查辅助表
     */
    public Boolean parseOutResult(OutCheckGty outCheckGty) throws Exception {

        //请求外业核查接口获取导入结果信息
        JSONObject jsonObject = gtyGWApiUtil.queryResult(outCheckGty.getBsm());
        log.info("解析核查结果{},标识码：{}",jsonObject,outCheckGty.getBsm());
        JSONArray medias = jsonObject.getJSONArray("medias");
        //medias为空代表该地块无成果
        if (medias.size() == 0) {
            // Nothing is downloaded, created or saved on this path, so the record stays pending
            // for the next poll.
            return false;
        }
        //地块id
        String dkId = outCheckGty.getDkId();
        log.info("解析结果，准备存储！dkid:{}", dkId);

        // One timestamp is shared by every BaseFile row written in this call.
        Date now = new Date();
        List<BaseFile> baseFiles = new ArrayList<>();
        //基础地址：uploadDir/fruit/地块id
        for (Object media : medias) {
            JSONObject mediaRs = (JSONObject) media;
            // serverpath may carry a query string: for ".../a/b/photo.jpg?sig=x" the split below
            // drops "?sig=x" and keeps the last path segment "photo.jpg"; a blank value skips the
            // media with no row.
            String serverPath = mediaRs.getString("serverpath");
            log.info("获取下载成果地址{}", serverPath);
            if (StringUtils.isBlank(serverPath)) {
                log.info("成果地址为空：" + mediaRs.toJSONString());
                continue;
            }
            //去掉查询参数后按路径拆分
            String[] serverPathSplit = serverPath.split("\\?")[0].split("/");
            //文件名称：路径最后一段
            String fileName = serverPathSplit[serverPathSplit.length - 1];

            //下载地址：uploadDir/fruit/地块id
            String localFolder = uploadDir + "/fruit/" + dkId;
            // Canonical paths are compared, so ".." segments and symbolic links are resolved
            // before the containment test.
            File fruitFolder = new File(uploadDir + "/fruit");
            File localFolderExist = new File(localFolder);
            // The plot folder must be the fruit folder itself or lie under it, and the file must
            // lie strictly under the plot folder; e.g. uploadDir /data and dkId 12 give
            // /data/fruit/12, which starts with "/data/fruit/" and passes. Failing either test
            // throws and aborts the whole call.
            if (!(fruitFolder.getCanonicalFile().equals(localFolderExist.getCanonicalFile())
                    || isInside(fruitFolder, localFolderExist))
                    || !isInside(localFolderExist, new File(localFolderExist, fileName))) {
                throw new Exception("成果文件路径不在成果目录内，dkid：" + dkId + "，文件名称：" + fileName);
            }
            // Created only after the check, so no folder outside fruit is made; an existing folder
            // is left as is.
            localFolderExist.mkdirs();

            // The full serverPath, query string included, is passed for the download, while the
            // saved name is the stripped last segment.
            HttpConnectionUtil.downLoadFromUrl(serverPath, fileName, localFolder);

            /**********
             * 解析保存
             **********/
            BaseFile baseFile = new BaseFile();
            //加入baseFiles中
            baseFiles.add(baseFile);
            // The row is already in the list, so the fields set below reach it; after the type
            // branches it also gets createPath /fruit/<dkid>/<name>, the text after the last dot
            // as format (jpg for photo.jpg, the whole name when there is no dot), and relation
            // type CCJZ for either acceptance-stage code, else JHJZ.
            baseFile.setRelationId(dkId);
            baseFile.setUploadTime(now);
            // 1-图片、2-视频
            int type = mediaRs.getInteger("type");
            // 5 为附件
            int typetype = mediaRs.getInteger("typetype");
            //照片
            if (typetype != 5 && type == 1) {
                // typetype 5 wins over type: type 1 gives ZP/1 and type 2 gives SP/3 only when
                // typetype is not 5; typetype 5 gives FJ/4 whatever the type, and anything else
                // falls to QT/5.
                baseFile.setMediaType("ZP");
                baseFile.setFileType(1);

                // 记录同步过来的拍摄信息
                JSONObject metaData = new JSONObject();
                metaData.put("psjd",mediaRs.getDouble("azimuth"));
                metaData.put("latitude",mediaRs.getDouble("lat"));
                metaData.put("longitude",mediaRs.getDouble("lon"));
                metaData.put("psry",mediaRs.getString("username"));
                // time is read as epoch milliseconds and formatted in the JVM's default time zone.
                String pssj = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(mediaRs.getLong("time"));
                metaData.put("pssj",pssj);
                baseFile.setMetaData(metaData.toJSONString());
            }
            //视频
            else if (typetype != 5 && type == 2) {
                // Videos carry the same shooting metadata as photos.
                baseFile.setMediaType("SP");
                baseFile.setFileType(3);

                // 记录同步过来的拍摄信息
                JSONObject metaData = new JSONObject();
                metaData.put("psjd",mediaRs.getDouble("azimuth"));
                metaData.put("latitude",mediaRs.getDouble("lat"));
                metaData.put("longitude",mediaRs.getDouble("lon"));
                metaData.put("psry",mediaRs.getString("username"));
                String pssj = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(mediaRs.getLong("time"));
                metaData.put("pssj",pssj);
                baseFile.setMetaData(metaData.toJSONString());
            }
            //附件
            else if (typetype == 5) {
                // Attachments and the fallback case carry no metadata.
                baseFile.setMediaType("FJ");
                baseFile.setFileType(4);
            }
            //其他
            else {
                baseFile.setMediaType("QT");
                baseFile.setFileType(5);
            }
            //文件名称
            baseFile.setFileName(fileName);
            //文件文件夹地址 fruit/地块id/文件名
            baseFile.setCreatePath("/fruit/" + dkId + "/" + fileName);
            //后缀名
            baseFile.setFileFormat(fileName.substring(fileName.lastIndexOf(".") + 1));
            //外业核查辅助表的项目阶段
            String code = outCheckGty.getXmjd();
            // 验收阶段关联CCJZ，其余关联JHJZ
            baseFile.setRelationType(XmxxType.YS.type.equals(code)||XmxxType.YS.gtyType.equals(code) ? "CCJZ" : "JHJZ");
        }
        //批量入库
        if (baseFiles.size() > 0){
            // Rows are saved in one batch only after every media has been processed, so an
            // exception mid-loop saves no rows from this call, though files already downloaded
            // stay on disk.
            baseFileDao.saveAll(baseFiles);
        }
        // True even when every media was skipped for a blank serverpath and no row was written.
        return true;
    }

    /**
     * The separator is appended before the prefix test, so /data/fruit2 is not inside /data/fruit
     * and a folder is never inside itself; equality is checked separately by the caller.
     */
    private static boolean isInside(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }
}

/*
 * Handles field-check import results for the "gty-yn" verify type, with start delegating wholly to
 * the inherited startVerify. manageInfo checks one import batch through GtyYnApiUtil. If the
 * upload and success counts differ, every record fails. Otherwise records whose bsm is in the
 * success list are marked done, and manageGtyList downloads their attachments into BaseFile rows.
 * isComplete reports whether a group has no pending record.
 */
package com.garralin.schedual.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.onemap.zbph.constant.base.XmxxType;
import com.garralin.onemap.zbph.supoort.GtyYnApiUtil;
import com.garralin.schedual.service.BusinessVerifyService;
import com.garralin.zhgd.dao.IBaseFileDao;
import com.garralin.zhgd.domain.BaseFile;
import com.garralin.zhgd.domain.OutCheckGty;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnProperty(name = "business.verify.type", havingValue = "gty-yn")
public class GtyYnVerifyServiceImpl extends AbstracGtyVerifyServiceImpl implements BusinessVerifyService {

    @Autowired
    private GtyYnApiUtil gtyYnApiUtil;

    @Autowired
    private IBaseFileDao baseFileDao;

    @Override
    public void start() {
        startVerify();
    }


    @Override
    public boolean syncTb(String bsm, String dkid, String xmjd) {
        return false;
    }

    @Override
    public void manageInfo(String importId, List<OutCheckGty> gtyList) {
        JSONObject object = gtyYnApiUtil.httpGetInfo(importId);
        Integer uploadCount = object.getInteger("uploadCount");
        Integer succeedCount = object.getInteger("succeedCount");
        // A count mismatch fails every record in the batch with failNote.
        if(!Objects.equals(succeedCount, uploadCount)) {
            gtyList.forEach(f -> {
                f.setState(3);
                f.setRemark(object.getString("failNote"));
                f.setUpdateTime(new Date());
            });
            outCheckGtyDao.saveAll(gtyList);
        } else {  // 检验批次是否全部入库
            // The first record's stage code stands for the whole batch when fetching the success
            // list.
            OutCheckGty gty = gtyList.get(0);
            JSONArray array = gtyYnApiUtil.httpGetSuccess(importId, gty.getXmjd());
            // Records change only when the success list holds exactly succeedCount ids; e.g.
            // counts 5 and 5 with 4 ids saves nothing and the batch stays pending. Records whose
            // bsm is absent from the list stay at state 1.
            if(array.size() == succeedCount){
                List<String> ids = array.toJavaList(String.class);
                List<OutCheckGty> collect = gtyList.stream().filter(f -> ids.contains(f.getBsm())).collect(Collectors.toList());
                collect.forEach(f -> {
                    try {
                        f.setState(2);
                        f.setUpdateTime(new Date());
                        manageGtyList(f, importId);
                    } catch (Exception e) {
                        // Any error aborts the whole batch before saveAll, and the new exception
                        // carries it as its cause. Download errors do not reach here because
                        // manageGtyList catches them per attachment.
                        e.printStackTrace();
                        throw new RuntimeException(e);
                    }
                });
                outCheckGtyDao.saveAll(collect);
            }
        }
    }

    @Override
    public Boolean isComplete(List<OutCheckGty> gtyList) {
        // True when no record is still at state 1, including for an empty list.
        return !gtyList.stream().anyMatch(f -> f.getState() == 1);
    }

    /**
     * Fetches the attachments for the record's bsm in this import log. Each one gets a BaseFile
     * only if its name is valid and its download into the yn/dkId folder succeeds; a failure is
     * printed and that attachment skipped. The relation type follows the same YS rule of CCJZ
     * versus JHJZ.
     */
    private void manageGtyList(OutCheckGty gty, String logId) {
        String bsm = gty.getBsm();
        JSONArray medias = gtyYnApiUtil.httpGetFj(logId, bsm, gty.getXmjd());
        if(medias.size() > 0){
            String dkId = gty.getDkId();
            Date now = new Date();
            List<BaseFile> baseFiles = new ArrayList<>();
            for (Object media : medias) {
                JSONObject mediaRs = (JSONObject) media;
                int fjlx = mediaRs.getInteger("fileType");
                String rowKey = mediaRs.getString("rowKey");
                String fjmc = toFileName(mediaRs.getString("fjmc"));
                try {
                    if (fjmc == null || fjmc.isEmpty() || ".".equals(fjmc) || "..".equals(fjmc)) {
                        throw new IllegalArgumentException("附件名称无效：" + mediaRs.getString("fjmc"));
                    }
                    Map<String, String> header = getHeader();
                    // The URL is built from the configured download host and index and addresses
                    // the first stream of the attachment's rowKey.
                    String url = gtyYnApiUtil.downloadUrl + "/streams/v1/" + gtyYnApiUtil.downloadIndex + "/" + rowKey + "/_stream/first";
                    downloadFj(url, "yn", dkId, fjmc, header);
                } catch (Exception e) {
                    System.out.println("【"+gty.getId()+"】附件下载失败：" + e.getMessage());
                    continue;
                }
                BaseFile baseFile = new BaseFile();
                baseFiles.add(baseFile);
                baseFile.setRelationId(dkId);
                baseFile.setUploadTime(now);
                // Photos (1) and videos (2) carry metadata; any other type is a plain attachment
                // with file type 4 and none.
                if(fjlx == 1){  // 照片
                    baseFile.setMediaType("ZP");
                    baseFile.setFileType(1);
                    setMetaData(baseFile, mediaRs);
                } else if(fjlx == 2){ // 视频
                    baseFile.setMediaType("SP");
                    baseFile.setFileType(3);
                    setMetaData(baseFile, mediaRs);
                } else  { // 文件
                    baseFile.setMediaType("FJ");
                    baseFile.setFileType(4);
                }
                baseFile.setFileName(fjmc);
                baseFile.setCreatePath(File.separator + "fruit" + File.separator + "yn" + File.separator + dkId + File.separator + fjmc);
                baseFile.setFileFormat(fjmc.substring(fjmc.lastIndexOf(".") + 1));
                String code = gty.getXmjd();
                baseFile.setRelationType(XmxxType.YS.type.equals(code) || XmxxType.YS.gtyType.equals(code) ? "CCJZ" : "JHJZ");
            }
            if(baseFiles.size() > 0){
                baseFileDao.saveAll(baseFiles);
            }
        }
    }

    /**
     * Keeps only the text after the last slash or backslash, trimmed; e.g. "a/b\\c.jpg " gives
     * "c.jpg". A null name stays null.
     */
    private static String toFileName(String name) {
        if (name == null) {
            return null;
        }
        int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(index + 1).trim();
    }

    /**
     * The shooting time pssj is copied as the given string rather than formatted from a number.
     */
    private void setMetaData(BaseFile baseFile, JSONObject mediaRs) {
        JSONObject metaData = new JSONObject();
        metaData.put("psjd", mediaRs.getDouble("psjd"));
        metaData.put("latitude", mediaRs.getDouble("lat"));
        metaData.put("longitude", mediaRs.getDouble("lon"));
        metaData.put("psry", mediaRs.getString("psry"));
        metaData.put("pssj",mediaRs.getString("pssj"));
        baseFile.setMetaData(metaData.toJSONString());
    }

    /**
     * Builds an HTTP Basic header by Base64-encoding the configured downloadUserKey bytes in the
     * platform default charset.
     */
    private Map<String, String> getHeader() {
        String auth = gtyYnApiUtil.downloadUserKey;
        byte[] encode = Base64.getEncoder().encode(auth.getBytes());
        String authorization = new String(encode);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Basic " + authorization);
        return headers;
    }

    /**
     * Maps remote batch status labels to numeric codes; the values are not consecutive, with 9 and
     * 10 following 3.
     */
    protected enum GtyYnStatuEnum {
        UPLOADING("上传中",1),
        UPLOAD_FAIL("上传失败",2),
        UPLOAD_SUCCEED("上传成功",3),
        INSERT_SUCCEED("入库成功",9),
        ROLLBACK("已删除", 10);

        protected String name;
        protected int value;

        GtyYnStatuEnum(String name, int value) {
            this.name = name;
            this.value = value;
        }
    };
}

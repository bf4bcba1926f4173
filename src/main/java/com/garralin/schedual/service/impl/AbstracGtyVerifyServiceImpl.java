/*
 * Polls OutCheckGty records in state 1 and hands them to subclass hooks, then advances the
 * workflow of each project whose records are done. Records are grouped by import id for
 * manageInfo, then regrouped by project id; when isComplete accepts a project group, doFlow passes
 * the project on with a synthetic system user and marks it iswy = 1. downloadFj lets subclasses
 * save remote attachments under a per-type, per-dkId folder. Polling runs only when the state
 * property is "true".
 */
package com.garralin.schedual.service.impl;

import com.garralin.onemap.core.domain.system.SimpleRole;
import com.garralin.onemap.core.domain.system.SysUser;
import com.garralin.onemap.core.support.HttpConnectionUtil;
import com.garralin.onemap.zbph.constant.base.ConfigConstant;
import com.garralin.onemap.zbph.constant.base.XmxxType;
import com.garralin.onemap.zbph.domain.base.ProcessStep;
import com.garralin.onemap.zbph.domain.xfsbcgdlx.XfsbcgdLxXmxx;
import com.garralin.onemap.zbph.domain.xfsbcgdys.XfsbcgdYsXmxx;
import com.garralin.onemap.zbph.service.base.ProcessInstanceService;
import com.garralin.onemap.zbph.service.xfsbcgdlx.XfsbcgdLxXmxxService;
import com.garralin.onemap.zbph.service.xfsbcgdys.XfsbcgdYsXmxxService;
import com.garralin.zhgd.dao.IBaseFileDao;
import com.garralin.zhgd.dao.OutCheckGtyDao;
import com.garralin.zhgd.domain.OutCheckGty;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public abstract class AbstracGtyVerifyServiceImpl {

	private Logger logger = Logger.getLogger(AbstracGtyVerifyServiceImpl.class);

	@Value("${project.uploadDir}")
	private String uploadDir;
	@Value("${scheduler.outcheckgty.state}")
	private String outcheckgtyState;

	@Autowired
	protected OutCheckGtyDao outCheckGtyDao;
	@Autowired
	protected XfsbcgdLxXmxxService lxXmxxService;
	@Autowired
	protected XfsbcgdYsXmxxService ysXmxxService;
	@Autowired
	protected ProcessInstanceService processInstanceService;
	@Autowired
	private IBaseFileDao baseFileDao;

	protected void startVerify() {
		// Only the exact lowercase string "true" enables polling; "TRUE" or any other value
		// returns at once.
		if(!"true".equals(outcheckgtyState)){
			return;
		}
		//1.轮询成果
		List<OutCheckGty> outCheckGties = this.outCheckGtyDao.findByState(1);
		if(outCheckGties.size() == 0){
			return;
		}
		//2.成果整理
		Map<String, List<OutCheckGty>> gtyGroup = outCheckGties.stream().collect(Collectors.groupingBy(b -> b.getImportId()));
		for (String importId : gtyGroup.keySet()) {
			// These calls are not wrapped in a try, so an exception here ends the whole poll
			// before any workflow change runs.
			manageInfo(importId, gtyGroup.get(importId));
		}
		//3.流程变更
		Map<String, List<OutCheckGty>> projectGroup = outCheckGties.stream().collect(Collectors.groupingBy(b -> b.getProjectId()));
		for (String projectId : projectGroup.keySet()) {
			try {
				List<OutCheckGty> gtyList = projectGroup.get(projectId);
				//完成后流程变更
				if (isComplete(gtyList)) {
					// The stage code and project id come from the first record of the group.
					this.doFlow(gtyList.get(0).getXmjd(), gtyList.get(0).getProjectId());
				}
			}catch (Exception e){
				e.printStackTrace();
				logger.error("外业核查流程变更失败："+e.getMessage());
			}
		}
	}

	protected String downloadFj(String downloadPath, String type, String dkId, String fileName, Map<String, String> headers) throws Exception {
		// Nothing is inserted between uploadDir and "fruit", so uploadDir must end with a
		// separator; with type "photo" and dkId "12" on Unix this gives uploadDir +
		// "fruit/photo/12".
		String savePath = ConfigConstant.FileConfig.uploadDir + "fruit" + File.separator + type + File.separator + dkId;
		new File(savePath).mkdirs();
		HttpConnectionUtil.downLoadFromUrl(downloadPath, fileName, savePath,headers);
		// Returns the folder, not the full file path; the file inside it is named fileName.
		return savePath;
	}


	/**
	 * 完成后流程变更
	 * @param code
	 * @param pid
	 */
	private void doFlow(String code, String pid){
		// A code equal to either LX value takes the project-approval branch; every other code goes
		// to the pre-review branch.
		if(code.equals(XmxxType.LX.gtyType) || code.equals(
				XmxxType.LX.type)){
			//立项阶段
			XfsbcgdLxXmxx xmxx = this.lxXmxxService.findById(pid);
			SysUser user = this.getUser(xmxx.getXzqdm(), "外业核查-系统", xmxx.getProcessId());
			// pid is split on commas to build the id list, so a single id gives a one-element
			// list.
			this.lxXmxxService.pass(Arrays.asList(pid.split(",")), user, "完成外业核查", "", "", null);
			// Reloaded after pass so iswy is set on the state pass wrote rather than on the copy
			// read before it.
			xmxx = this.lxXmxxService.findById(pid);
			xmxx.setIswy(1d);
			this.lxXmxxService.saveOrUpdate(xmxx, null);

		}else {
			//预审阶段
			XfsbcgdYsXmxx xmxx = this.ysXmxxService.findById(pid);
			SysUser user = this.getUser(xmxx.getXzqdm(), "外业核查-系统", xmxx.getProcessId());
			this.ysXmxxService.pass(Arrays.asList(pid.split(",")), user, "完成外业核查", "", "", null);
			xmxx = this.ysXmxxService.findById(pid);
			xmxx.setIswy(1d);
			this.ysXmxxService.saveOrUpdate(xmxx, null);
		}


	}

	/**
	 * Builds an in-memory user whose id, username and alias are all the given name, with one role
	 * taken from the first related role of the process's current step; a step with no related
	 * roles makes get(0) throw.
	 */
	private SysUser getUser(String xzqdm, String name, String processId) {
		ProcessStep processStep = this.processInstanceService.getCurrentStep(processId);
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

	public abstract void manageInfo(String importId, List<OutCheckGty> outCheckGties);
	public abstract Boolean isComplete(List<OutCheckGty> gtyList);
}

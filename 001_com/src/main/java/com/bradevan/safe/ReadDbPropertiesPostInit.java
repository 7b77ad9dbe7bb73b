/*
 * Loads the single shared AppInitConfig row at startup and every 20 seconds. When the table is
 * empty it creates the row with a random 16-character alphanumeric key secret. When multi-node
 * mode is on it adds this machine's IPv4 address to the node IP list. It then copies the config,
 * IP list and multi-node flag into static fields of PushSender, and the secret into KhufiaKari.
 * Each instance also keeps a heartbeat row in the active-node table under nodeId, refreshed every
 * 5 seconds, while a 10-second sweep deletes any row whose heartbeat is older than 30 seconds. All
 * timestamps are epoch milliseconds multiplied by one million, i.e. nanosecond units.
 */
package com.bradevan.safe;

import com.bradevan.safe.controller.KhufiaKari;
import com.bradevan.safe.persistence.entity.ActiveNode;
import com.bradevan.safe.persistence.entity.AppInitConfig;
import com.bradevan.safe.persistence.repository.ActiveNodeRepository;
import com.bradevan.safe.persistence.repository.AppInitConfigRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.UserContextUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ReadDbPropertiesPostInit {
	@Autowired
	AppInitConfigRepository appInitConfigRepository;
	@Autowired
	ActiveNodeRepository activeNodeRepository;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ReadDbPropertiesPostInit.class);

	/**
	 * Last config loaded by initConfig; it is null until init or updateIplist first runs.
	 */
	AppInitConfig appInitConfig = null;
	/**
	 * Static, so it is assigned once when the class loads and stays fixed for the life of the JVM;
	 * it keys this instance's heartbeat row.
	 */
	public static String nodeId = UserContextUtil.getUUId();

	/**
	 * Called from Application.main after the context starts. initConfig must run first because it
	 * assigns appInitConfig, which the following lines dereference.
	 */
	public  void init(){
		List<AppInitConfig> appInitConfigList = appInitConfigRepository.findAll();
		initConfig(appInitConfigList);
		this.manageNode(nodeId);
		List<String> nodeIps = appInitConfig.getNodeIps();
		PushSender.ipList = nodeIps;
		PushSender.appInitConfig = appInitConfig;
		PushSender.multiNode = appInitConfig.isEnableMultiNode();
	}
	
	/**
	 * Runs every 20 seconds so that node IPs saved by other instances reach PushSender. The local
	 * appInitConfig shadows the field, and get(0) finds a row because initConfig has just saved
	 * one if the table was empty.
	 */
	@Scheduled(cron="*/20 * * * * ?")
	public void updateIplist(){
		List<AppInitConfig> appInitConfigList = appInitConfigRepository.findAll();
		this.initConfig(appInitConfigList);
		AppInitConfig appInitConfig = appInitConfigRepository.findAll().get(0);
		PushSender.ipList = appInitConfig.getNodeIps();
		PushSender.multiNode = appInitConfig.isEnableMultiNode();
		PushSender.appInitConfig = appInitConfig;
	}
	
	/**
	 * Heartbeat every 5 seconds, well inside the 30-second window that removeInActiveNode allows.
	 */
	@Scheduled(cron="*/5 * * * * ?")
	public void updateNodeStatus(){
		this.manageNode(nodeId);
	}
	
	/**
	 * remove all the node from active node table which has not update in a while
	 */
	@Scheduled(cron="*/10 * * * * ?")
	public void removeInActiveNode(){
		List<ActiveNode> activeNodes = activeNodeRepository.findAll();
		// 30,000,000,000 in nanosecond units is 30 seconds.
		Long maxInActiveTime = 30000000000L;
		if(PropertyValidator.isValid(activeNodes)){
			activeNodes.forEach(node -> {
				// Wall-clock values compare across nodes, so updatedAt holds wall-clock time in
				// nanoseconds too.
				Long timeDifference = System.currentTimeMillis()*1000000L-node.getUpdatedAt();
				// A row last updated 31 s ago gives 31,000,000,000 > 30,000,000,000 and is
				// deleted; rows of every instance are checked, not only this one.
				if(timeDifference > maxInActiveTime){
					activeNodeRepository.delete(node.getId());
				}
			});		
		}
		
	}

	private String initHostAddress(){
		//Local IPv4 address of this machine, or null if not valid
		try{
			String hostAddress = InetAddress.getLocalHost().getHostAddress();
			// Only dotted-quad IPv4 text passes; anything else yields null, which initConfig
			// treats as no address and so skips the node-list update.
			if(!isValidHostAddress(hostAddress)) return null;
			return hostAddress;
		}catch(UnknownHostException e){
			LOGGER.error("Machine IP not Found");
			return null;
		}
	}

	private void initConfig(List<AppInitConfig> appInitConfigList){
		String hostAddress = this.initHostAddress();
		// Generated on every call but stored only when the config has no valid key secret yet, so
		// an existing secret is kept.
		String secrets = RandomStringUtils.random(16, 0, 0, true, true, null, new SecureRandom());
		if(PropertyValidator.isValid(appInitConfigList) && appInitConfigList.size()>0) {
			// Reads the first row again rather than using the list argument; only that row is
			// used.
			appInitConfig = appInitConfigRepository.findAll().get(0);
			if(appInitConfig.isEnableMultiNode() && PropertyValidator.isValid(hostAddress)){
				if(PropertyValidator.isValid(appInitConfig.getNodeIps()) &&
						!appInitConfig.getNodeIps().contains(hostAddress) &&
						!appInitConfig.getNodeIps().contains(hostAddress+":80")) {
					appInitConfig.getNodeIps().add(hostAddress);
					appInitConfigRepository.save(appInitConfig);
				}else{
					// This branch is also reached when the address is already listed; only a list
					// failing PropertyValidator.isValid is replaced by a new single-entry list.
					if(!PropertyValidator.isValid(appInitConfig.getNodeIps())){
						List<String>nodeIps = new ArrayList<String>();
						nodeIps.add(hostAddress);
						appInitConfig.setNodeIps(nodeIps);
						appInitConfigRepository.save(appInitConfig);
					}
				}
			}
			if(!PropertyValidator.isValid(appInitConfig.getKeySecrets())){
				appInitConfig.setKeySecrets(secrets);
				appInitConfigRepository.save(appInitConfig);
			}
		}else{
			// Empty table: a new single-node config holding the fresh secret is saved, so later
			// findAll().get(0) calls find a row.
			appInitConfig = new AppInitConfig();
			appInitConfig.setEnableMultiNode(false);
			appInitConfig.setKeySecrets(secrets);
			appInitConfigRepository.save(appInitConfig);
		}
		// Set on every call, so KhufiaKari.secret follows the stored value.
		KhufiaKari.secret = appInitConfig.getKeySecrets();

	}

	/**
	 * Updates this node's heartbeat row if it exists; otherwise creates one with the same current
	 * time in both timestamp arguments.
	 */
	private void manageNode(String nodeId){
		ActiveNode activeNode =  activeNodeRepository.findByNodeId(nodeId);
		if(PropertyValidator.isValid(activeNode)){
			activeNode.setUpdatedAt(System.currentTimeMillis()*1000000L);
			activeNodeRepository.save(activeNode);
		}else{
			ActiveNode newNode = new ActiveNode(nodeId,System.currentTimeMillis()*1000000L,System.currentTimeMillis()*1000000L);
			activeNodeRepository.save(newNode);
		}
	}

	//Ip validation check for Node.
	public static boolean isValidHostAddress(String ip){
		String PATTERN = "^(([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])(\\.(?!$)|$)){4}$";
		return ip.matches(PATTERN);
	}

}

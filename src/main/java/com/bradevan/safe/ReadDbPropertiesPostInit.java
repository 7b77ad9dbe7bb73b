/*
 * Keeps one stored AppInitConfig record and one heartbeat ActiveNode record per running process in
 * step, and copies config values into static fields of PushSender and KhufiaKari. init() loads or
 * creates the config, registers this node and fills PushSender. Three Spring cron tasks then run
 * on their own: every 20 seconds the config is reloaded and republished, every 5 seconds this
 * node's heartbeat is refreshed, and every 10 seconds nodes silent for over 30 seconds are deleted
 * and their IPs dropped from nodeIps. The appInitConfig field is shared state: initConfig assigns
 * it, and the cleanup task edits and saves it.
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

/**
 * At the application startup fetch the application properties from the property table
 */
@Component
public class ReadDbPropertiesPostInit {

	@Autowired
    AppInitConfigRepository appInitConfigRepository;
    @Autowired
    ActiveNodeRepository activeNodeRepository;
    private static final Logger LOGGER = LoggerFactory.getLogger(ReadDbPropertiesPostInit.class);
	
    /**
     * Null until initConfig first runs, then replaced on each call. removeInActiveNode edits this
     * instance's nodeIps and saves it back.
     */
    AppInitConfig appInitConfig = null;
    /**
     * Generated once when the class loads, so every heartbeat from this process updates the same
     * ActiveNode row.
     */
    public static String nodeId = UserContextUtil.getUUId();

	/**
	 * Initialize AppInitConfig and Setting props
	 * Initialize Push service IpList
	 */
	public void init() {
		
		// initConfig must run before the nodeIps read below, because the appInitConfig field is
		// null until initConfig assigns it.
		List<AppInitConfig> appInitConfigList = appInitConfigRepository.findAll();
    	initConfig(appInitConfigList);
		
		manageNode(nodeId);		//Adding this node to the active node
	
		List<String> nodeIps = appInitConfig.getNodeIps();
		
		PushSender.ipList = nodeIps;
		PushSender.appInitConfig = appInitConfig;
		PushSender.multiNode = appInitConfig.isEnableMultiNode();
		
		
	}
	
	/**
	 * Spring cron starts with a seconds field, so this runs every 20 seconds. It picks up nodeIps
	 * and secrets saved by other nodes and re-adds this host's IP if it was removed.
	 */
	@Scheduled(cron = "*/20 * * * * ?")
	public void updateIplist(){
		
		List<AppInitConfig> appInitConfigList = appInitConfigRepository.findAll();
    	initConfig(appInitConfigList);
    	
    	AppInitConfig appInitConfig = appInitConfigRepository.findAll().get(0);

		PushSender.ipList = appInitConfig.getNodeIps();
		PushSender.multiNode = appInitConfig.isEnableMultiNode();
		PushSender.appInitConfig = appInitConfig;
	}
	
	/**
	 * Every 5 seconds, well inside the 30-second limit, so a live node's updatedAt never looks
	 * stale to another node's cleanup.
	 */
	@Scheduled(cron = "*/5 * * * * ?")
	public void updateNodeStatus(){
		
		manageNode(nodeId);
	}
	@Scheduled(cron = "*/10 * * * * ?")
	public void removeInActiveNode(){
		
		List<ActiveNode> activeNodes = activeNodeRepository.findAll();

		Long time;		//Time difference
		// The value is in nanoseconds because updatedAt holds wall-clock time in nanoseconds:
		// 30,000,000,000 ns = 30 s.
		Long upperLimit = 30000000000L;		//Limit of 30 sec
		boolean nodeIpsChanged = false;
		
		if(PropertyValidator.isValid(activeNodes)){
			for (ActiveNode activeNode : activeNodes) {
			
				// Example: a node last updated 35 s ago gives time = 35,000,000,000, which exceeds
				// 30,000,000,000, so it is removed.
				time = System.currentTimeMillis() * 1000000L;
				time = time - activeNode.getUpdatedAt();
				
				if(time > upperLimit){
					String deadIp = activeNode.getHostAddress();
					activeNodeRepository.delete(activeNode.getId());
					LOGGER.debug("Removing inactive node: "+activeNode.getNodeId()+" hostAddress: "+deadIp );
					
					// Remove stale IP from in-memory + persisted nodeIps (inter-node communication).
					if(PropertyValidator.isValid(deadIp)
							&& PropertyValidator.isValid(appInitConfig)
							&& PropertyValidator.isValid(appInitConfig.getNodeIps())
							&& (appInitConfig.getNodeIps().remove(deadIp)
									|| appInitConfig.getNodeIps().remove(deadIp + ":80"))){
						// Because of ||, the ":80" form is tried only if the bare IP was absent,
						// so at most one entry is removed per dead node.
						nodeIpsChanged = true;
						LOGGER.debug("Removed stale IP from nodeIps: "+deadIp);
					}
				}
			}
			// The config is saved once after the loop rather than once per dead node, and
			// PushSender is repointed so pushes stop going to removed IPs.
			if(nodeIpsChanged){
				appInitConfigRepository.save(appInitConfig);
				PushSender.ipList = appInitConfig.getNodeIps();
			}
		}
	
	}
	
	/**
	 * Returns null when the lookup fails or the address is not a dotted IPv4 string, for example
	 * an IPv6 address.
	 */
	private String initHostAddress() {
		
		try {
			final String hostAddress = InetAddress.getLocalHost().getHostAddress();
			if(isValidHostAddress(hostAddress)) {
				return hostAddress;
			}
			else {
				return null;
			}
			
			
		} catch (UnknownHostException e) {
			LOGGER.error("Machine IP not Found");
		}
		
		return null;
		
	}
	
	private void initConfig(List<AppInitConfig> appInitConfigList) {

		final String hostAddress = initHostAddress();
		// A new 16-character alphanumeric value is drawn on every call. It is stored only when the
		// config has none, so an existing secret survives the 20-second reloads.
		final String secrets = RandomStringUtils.random(16, 0, 0, true, true, null, new SecureRandom());

		if (PropertyValidator.isValid(appInitConfigList) && appInitConfigList.size() > 0) {
			
			appInitConfig = appInitConfigRepository.findAll().get(0);
			
			// Both the bare IP and the IP with ":80" count as already present, so neither form is
			// added a second time.
			if(appInitConfig.isEnableMultiNode() && PropertyValidator.isValid(hostAddress)) {
				
				if (PropertyValidator.isValid(appInitConfig.getNodeIps())
						&& !appInitConfig.getNodeIps().contains(hostAddress)
						&& !appInitConfig.getNodeIps().contains(hostAddress + ":80")){
					
					appInitConfig.getNodeIps().add(hostAddress);
					appInitConfigRepository.save(appInitConfig);
				}
				else if (!PropertyValidator.isValid(appInitConfig.getNodeIps())) {
					
					List<String> nodeIps = new ArrayList<>();
					nodeIps.add(hostAddress);
					
					appInitConfig.setNodeIps(nodeIps);
					appInitConfigRepository.save(appInitConfig);
				}
			}

			// Backfill keySecrets when the stored config has none.
			if(!PropertyValidator.isValid(appInitConfig.getKeySecrets())){
				appInitConfig.setKeySecrets(secrets);
				appInitConfigRepository.save(appInitConfig);
			}
		}
		else {
			
			// With multi-node off, later calls never add this host to nodeIps.
			appInitConfig = new AppInitConfig();
			appInitConfig.setEnableMultiNode(false);//TODO Add logic for multinude
			appInitConfig.setKeySecrets(secrets);
			appInitConfigRepository.save(appInitConfig);
		}

		// Publish the persisted secret to KhufiaKari.
		KhufiaKari.secret = appInitConfig.getKeySecrets();
	}
	
	/**
	 * Upserts by nodeId. hostAddress is overwritten only with a valid lookup, so a failed lookup
	 * keeps the last known address.
	 */
	private void manageNode(final String nodeId) {
		
		final String hostAddress = initHostAddress();
		
		ActiveNode activeNode = activeNodeRepository.findByNodeId(nodeId);
		if(PropertyValidator.isValid(activeNode)) {
			
			activeNode.setUpdatedAt(System.currentTimeMillis() * 1000000L);
			if(PropertyValidator.isValid(hostAddress)) {
				activeNode.setHostAddress(hostAddress);
			}
			
			activeNodeRepository.save(activeNode);
		}
		else {
			// A new node may be stored with a null hostAddress. Both timestamps start at the same
			// wall-clock reading, in nanoseconds.
			ActiveNode newNode = new ActiveNode(nodeId, hostAddress, System.currentTimeMillis() * 1000000L, System.currentTimeMillis() * 1000000L);
			activeNodeRepository.save(newNode);
		}
		
	}
	
	public static boolean isValidHostAddress(final String ip) {
		final String PATTERN = "^(([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])(\\.(?!$)|$)){4}$";
	    return ip.matches(PATTERN);
	}
	
}

/*
 * Boots the Spring Boot application with scheduling and servlet component scanning enabled.
 * Defaults come from SystemUtil.getDefaultProperties, and the server port and isLocalDeployment
 * values are passed as the two command-line arguments. After startup, main creates the temp-file
 * and attachment directories, then runs ReadDbPropertiesPostInit.init. run prints startup boxes
 * from those same arguments. restart closes the held context and starts a new one from freshly
 * read defaults.
 */
package com.bradevan.safe;

import com.bradevan.safe.controller.HealthController;
import com.bradevan.safe.utils.EncDecUtility;
import com.bradevan.safe.utils.PrintConsoleBox;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.SystemUtil;

import java.util.Properties;

import org.springframework.boot.Banner;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.system.ApplicationPidFileWriter;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.annotation.EnableScheduling;

@ServletComponentScan
@SpringBootApplication
@EnableScheduling
public class Application implements CommandLineRunner{
	/**
	 * Holds main's own JVM arguments, not the port values that main passes to run.
	 */
	private static String[] args;
	private static ConfigurableApplicationContext context ;

	public static void main(String[] args) {
		SpringApplication application = new SpringApplication(Application.class);
		// When the isWindowExe environment variable equals "true", the process id is written to
		// kendis.pid under SystemUtil.kendisHomeFolderPath.
		if( "true".equals(System.getenv("isWindowExe"))){
			application.addListeners((ApplicationListener) new ApplicationPidFileWriter(SystemUtil.kendisHomeFolderPath+"/kendis.pid"));
		}

		application.setBannerMode(Banner.Mode.OFF);

		Properties properties = SystemUtil.getDefaultProperties();
		application.setDefaultProperties(properties);
		// These become run's arguments, so run sees args[0] as the port and args[1] as
		// isLocalDeployment.
		context = application.run(properties.getProperty("server.port"), properties.getProperty("isLocalDeployment"));
		Application.args = args;
		// mkdirs also creates missing parent folders and does nothing if the folder exists; both
		// properties must be set, since a null path throws.
		new java.io.File(context.getEnvironment().getProperty("temp.file.location")).mkdirs();
		new java.io.File(context.getEnvironment().getProperty("attachment.location")).mkdirs();
		// Runs after run() has finished, because SpringApplication.run calls CommandLineRunner
		// beans before returning.
		context.getBean(ReadDbPropertiesPostInit.class).init();
	}

	@Override
	public void run(String... args) throws Exception {
		if (PropertyValidator.isValid(args)) {
			PrintConsoleBox.printBox("Server Running on port :"+args[0]);
			if(EncDecUtility.use265Bit) {
				PrintConsoleBox.printBox("256 bit encryption mode is on");
			}
			if(!SystemUtil.isSysEnabled){
				PrintConsoleBox.printBox("/system interface is disabled");
			}
			PrintConsoleBox.printBox("Kendis App server is now running.","You can access using host port you have given while setting up Docker","e.g http://127.0.0.1:"+args[0]+"/","or http://<host-ip>:"+args[0]+"/");
			// When isLocalDeployment is "true", HealthController.changeLoggerDebug(false) is
			// called.
			if(args.length > 1 && "true".equals(args[1])){
				HealthController.changeLoggerDebug(false);
			}
		}
	}
	
	public static void restart(){
		  
		  // The old context is closed before the new one starts, so its port can be bound again.
		  context.close();
		  String port = null;
		  SpringApplication application = new SpringApplication(Application.class);
		  if(PropertyValidator.isValid(args)){
			  port = args[0];
		  }else {
			  port = "8080";
		  }
		  application.setDefaultProperties(SystemUtil.getDefaultProperties());
		  // Only the port is passed here, so run gets a single argument and skips the
		  // isLocalDeployment check; init and the directory creation are not repeated.
		  context = application.run(SystemUtil.getDefaultProperties().getProperty("server.port"));
		  
	}

}

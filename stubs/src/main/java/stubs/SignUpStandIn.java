// Stand-in for the sign-up service (the /signup/**, /admin/setup/user/**, /user/setup/** routes the security configuration names, whose service is not in the code): makes a new company and its first admin.
package stubs;

import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.utils.EncDecUtility;
import com.bradevan.safe.utils.SystemUtil;
import com.mongodb.MongoClient;

import java.util.Collections;
import java.util.Properties;
import java.util.UUID;

import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * Writes a company and its first admin through the program's entity classes, as a new company's sign-up leaves them: the
 * user is an active admin of the company and an admin user (User.isAdmin, which the program reads), and syncDefaultData is
 * set, so that the program makes the company's default data (workflows, states, roles) on the admin's first use. The company
 * holds the program's address (server.scheme, 127.0.0.1, server.port). Start, with the program's database up, from the
 * project's root: {@code java --add-opens java.base/java.lang=ALL-UNNAMED -cp target/safe-1.0.0.jar
 * -Dloader.main=stubs.SignUpStandIn org.springframework.boot.loader.PropertiesLauncher <e-mail> <password> <company name>}
 * (Spring Data's property accessors need java.lang opened); it writes to the database of the program's settings
 * (mongo.url1, mongo.port, mongo.db; -D options override them).
 */
public class SignUpStandIn {

	public static void main(String[] args) {
		Properties settings = settings();
		MongoClient client = new MongoClient(settings.getProperty("mongo.url1"), Integer.parseInt(settings.getProperty("mongo.port")));
		try {
			User user = signUp(new MongoTemplate(client, settings.getProperty("mongo.db")), args[0], args[1], args[2]);
			System.out.println("Signed up company '" + args[2] + "' with its admin " + user.getUserName() + ": sign in at "
					+ user.getUserCompanies().get(0).getCompany().getUrl() + "/login");
		} finally {
			client.close();
		}
	}

	/** Saves the company and its admin; answers the admin. */
	public static User signUp(MongoOperations mongo, String email, String password, String companyName) {
		Properties settings = settings();
		Company company = new Company();
		company.setName(companyName);
		company.setUrlPrefix("c" + UUID.randomUUID().toString().substring(0, 8));
		company.setTenant(company.getUrlPrefix());
		company.setUrl(settings.getProperty("server.scheme") + "://127.0.0.1:" + settings.getProperty("server.port"));
		mongo.save(company);
		UserCompany userCompany = new UserCompany(company);
		userCompany.setIsAdmin(true);
		userCompany.setSyncDefaultData(true);
		User user = new User();
		user.setUserName(email);
		user.setEmail(email);
		user.setPassword(EncDecUtility.bCryptPasswordEncoder(password));
		user.setIsAdmin(true);
		user.setUserCompanies(Collections.singletonList(userCompany));
		user.setTenant(company.getTenant());
		mongo.save(user);
		return user;
	}

	private static Properties settings() {
		Properties settings = SystemUtil.getDefaultProperties();
		settings.putAll(System.getProperties());
		return settings;
	}
}

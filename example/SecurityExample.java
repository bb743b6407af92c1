/*
 * Runs three independent demonstrations, each working on files in a fresh temporary directory.
 * First it encrypts and decrypts the text with a key store that SDCrypto creates under a store
 * password. Second it does the same through the MasterSecretManager singleton, which reads a
 * random key file. Third it logs the given user in to a properties-backed test realm through a
 * Shiro security manager and checks one permission. The finally block then tears down the security
 * manager, the realm and the manager, and deletes every file it created.
 */
import com.tibco.ep.security.crypto.FileMasterSecretRetrieverConfig;
import com.tibco.ep.security.crypto.MasterSecretManager;
import com.tibco.ep.security.crypto.SDCrypto;
import com.tibco.ep.security.realm.ShiroRealmRegistry;
import com.tibco.ep.security.realm.ldmtest.InternalTestingLDMTestRealmConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.List;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.Subject;

/**
 * Encrypts a text with a secured-data key store and with the master secret manager, then logs a
 * user in to a test realm. Arguments: TEXT USER PASSWORD (the realm knows alice, password secret).
 */
public class SecurityExample {

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: SecurityExample TEXT USER PASSWORD");
            // Exit status 2 marks a usage error, so nothing below runs with missing arguments.
            System.exit(2);
        }
        byte[] text = args[0].getBytes(StandardCharsets.UTF_8);
        Path dir = Files.createTempDirectory("security-example");

        SDCrypto crypto = new SDCrypto();
        Path store = dir.resolve("secured-data.keystore");
        char[] storePassword = "example store password".toCharArray();
        // The store must be generated before encrypt and decrypt, which read the secret from the
        // same file with the same password.
        crypto.generateMasterSecret(store, storePassword);
        String encrypted = crypto.encrypt(store, storePassword, text);
        System.out.println("key store encrypted: " + encrypted);
        System.out.println("key store decrypted: " + new String(crypto.decrypt(store, storePassword, encrypted), StandardCharsets.UTF_8));

        byte[] secret = new byte[16];
        new SecureRandom().nextBytes(secret);
        Path keyFile = Files.write(dir.resolve("master.key"), secret);
        MasterSecretManager manager = MasterSecretManager.getInstance();
        // The cast gives the lambda the type FileMasterSecretRetrieverConfig, whose single method
        // returns the key file path; the manager must be initialized before encrypt is called.
        manager.init((FileMasterSecretRetrieverConfig) () -> keyFile);
        encrypted = manager.encrypt(text);
        System.out.println("master secret encrypted: " + encrypted);
        System.out.println("master secret decrypted: " + manager.decryptIfNeeded(encrypted));

        // Properties realm format: alice gets a password and the role operator, and operator
        // grants the permission deploy:node1.
        Path users = Files.write(dir.resolve("users.properties"), List.of("user.alice = secret,operator", "role.operator = deploy:node1"));
        InternalTestingLDMTestRealmConfig realmConfig = new InternalTestingLDMTestRealmConfig("example-realm", users.toString());
        ShiroRealmRegistry registry = ShiroRealmRegistry.getInstance();
        DefaultSecurityManager securityManager = new DefaultSecurityManager(registry.addRealm(realmConfig));
        try {
            Subject subject = new Subject.Builder(securityManager).buildSubject();
            // A refused login throws AuthenticationException or a subclass, such as
            // UnknownAccountException or IncorrectCredentialsException, which the catch below
            // reports instead of ending the program.
            subject.login(new UsernamePasswordToken(args[1], args[2]));
            System.out.println("login of " + args[1] + ": accepted");
            // This prints true only for a user whose roles grant deploy:node1, which in the users
            // file is alice through operator.
            System.out.println(args[1] + " holds permission deploy:node1: " + subject.isPermitted("deploy:node1"));
            subject.logout();
        } catch (AuthenticationException e) {
            System.out.println("login of " + args[1] + ": refused: " + e.getMessage());
        } finally {
            securityManager.destroy();
            registry.removeRealm(realmConfig);
            manager.deinit();
            // The directory comes last because Files.delete refuses a directory that still holds
            // files.
            for (Path file : List.of(store, keyFile, users, dir)) {
                Files.delete(file);
            }
        }
    }
}

import com.rsa.kmc.KMConfig;
import com.rsa.kmc.KMContext;
import com.rsa.kmc.KMKey;
import com.rsa.kmclient.KMClient;
import com.rsa.kmclient.KMSKey;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Properties;

/**
 * Uses the library as a caller does, against the key server named in the given client settings:
 * first through KMClient, then through KMConfig and a KMContext. Prints each result.
 *
 * Usage: Example <client.properties>
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String settings = args[0];
        byte[] message = "Hello, key manager".getBytes("UTF-8");

        // KMConfig first: reading the file through KMClient moves the passwords into the
        // registration store and out of the file
        Properties props = new Properties();
        FileInputStream in = new FileInputStream(settings);
        props.load(in);
        in.close();
        KMConfig config = new KMConfig(props);
        System.out.println("originator: " + config.getOriginatorInfo().getOriginId());
        KMContext context = config.newKMContext();
        System.out.println("server available: " + context.isServerAvailable());
        KMKey key = context.getKeyByKeyClassName("AES_CBC_256");
        System.out.println("KMContext key: id " + key.getId() + ", class " + key.getKeyClassName()
                + ", uuid " + key.getUUID() + ", state " + key.getKeyState());
        byte[] sealed = context.encrypt("AES_CBC_256", message);
        System.out.println("KMContext encrypt: " + sealed.length + " bytes");
        System.out.println("KMContext decrypt: " + new String(context.decrypt(sealed), "UTF-8"));
        context.close();
        config.shutdown();

        KMClient client = new KMClient();
        System.out.println("KMClient initialize: " + client.initialize(settings));
        KMSKey kmsKey = client.getKey("AES_CBC_256", null);
        System.out.println("KMClient getKey: id " + kmsKey.getKeyID() + ", " + kmsKey.getKeyLength() + " key bits");
        byte[] encrypted = client.encryptData("AES_CBC_256", message, false);
        System.out.println("KMClient encryptData: " + encrypted.length + " bytes");
        System.out.println("KMClient decryptData: " + new String(client.decryptData(null, encrypted), "UTF-8"));
        byte[] mac = client.hmacData("HMAC_SHA256", message, false);
        System.out.println("KMClient hmacData: " + mac.length + " bytes, same again: "
                + Arrays.equals(mac, client.hmacData("HMAC_SHA256", message, false)));
        client.flushCache();
        System.out.println("KMClient flushCache: done");
        client.shutdown();
        System.out.println("KMClient shutdown: done");
    }
}

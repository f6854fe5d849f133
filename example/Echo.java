// Echo: a TC_Service that upper-cases each request's text, and a TC_Request that sends it two requests.
// Start the daemon stand-in first:  target/native/proactived -port=7100
// Then:  java -Djava.library.path=target/native -cp target/classes example/Echo.java -port=7100
import com.talvirex.tcclient.*;
import java.util.concurrent.CountDownLatch;

public class Echo
{
	static final short SERVICE = 100;

	static class UpperService extends TC_Service
	{
		protected void OnRequest(ProPackage pkg)
		{
			sendResponse(pkg, pkg.getStrData().toUpperCase());
		}
	}

	static class Client extends TC_Request
	{
		final CountDownLatch replies = new CountDownLatch(2);

		protected int OnRecvResponse(ProPackage pkg)
		{
			System.out.println("reply " + pkg.getPackageID() + ": " + pkg.getStrData());
			replies.countDown();
			return 0;
		}
	}

	public static void main(String[] args) throws Exception
	{
		TC_System.initEnv();
		int port = Integer.parseInt(TC_System.getOptValue(args, "-port=", "7100"));
		UpperService service = new UpperService();
		if (service.registerService(SERVICE + "/echo/none/", "127.0.0.1", "admin", port) < 0)
		{
			System.out.println("registerService: " + service.GetErrMsg());
			return;
		}
		Client client = new Client();
		if (client.connect("127.0.0.1:" + port, "user", "password") < 0)
		{
			System.out.println("connect: " + client.GetErrMsg());
			return;
		}
		client.sendRequest(SERVICE, (short)1, (short)2, "hello");
		client.sendRequest(SERVICE, (short)1, (short)2, "proactive world");
		client.replies.await();
		client.Close();
		service.closeService();
	}
}

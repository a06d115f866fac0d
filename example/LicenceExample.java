// An example caller. For each feature id on the command line it checks a licence out and back in
// through each provider and prints each answer or exception message. Run as the README says, after the build.
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.Plugin;

import com.talnoro.licence.DockerLicenseProvider;
import com.talnoro.licence.ExecutionIdentifiers;
import com.talnoro.licence.Feature;
import com.talnoro.licence.FloatingLicenceProviderImpl;
import com.talnoro.licence.LicenceConsoleWriter;
import com.talnoro.licence.LicenseCheck;
import com.talnoro.licence.LicenseProvider;
import com.talnoro.licence.RCLLogInitializerImpl;
import com.talnoro.licence.StubLicenceProviderImpl;

public class LicenceExample {

	public static void main(String[] args) {
		new RCLLogInitializerImpl().initialize();

		FloatingLicenceProviderImpl floating = new FloatingLicenceProviderImpl();
		LicenseProvider answering = new LicenseProvider();
		DockerLicenseProvider docker = new DockerLicenseProvider();
		StubLicenceProviderImpl stubs = new StubLicenceProviderImpl(new ExecutionIdentifiers() {
			public boolean isServerContainerExecution() { return false; }
			public String getStubsRuntimeId() { return null; }
			public String getServerHost() { return null; }
			public String getEngineId() { return "example-engine"; }
		});
		LicenceConsoleWriter console = message -> System.out.println("console: " + message);
		Plugin plugin = new Plugin() { };

		for (String id : args) {
			Feature feature = new Feature(id, "1.0");
			print(id + " FloatingLicenceProviderImpl", () -> floating.tryAcquire(feature));
			floating.release(feature);
			print(id + " LicenseProvider", () -> answering.tryAcquire(feature));
			answering.release(feature);
			print(id + " DockerLicenseProvider", () -> docker.tryAcquire(feature, 1)
					? "true" : "false: " + docker.getAcquisitionFailureMessage());
			docker.release(feature);
			print(id + " StubLicenceProviderImpl", () -> stubs.tryAcquire(feature, console));
			stubs.release(feature);
			print(id + " LicenseCheck.requestLicense", () -> LicenseCheck.requestLicense(plugin, id, "1.0"));
		}
		// ServerCheck's pool threads are not daemons.
		System.exit(0);
	}

	private static void print(String what, Callable<Object> call) {
		try {
			System.out.println(what + ": " + call.call());
		} catch (Exception e) {
			System.out.println(what + ": " + e.getMessage());
		}
	}
}

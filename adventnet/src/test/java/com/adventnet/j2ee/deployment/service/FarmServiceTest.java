/*
 * Starts the server kernel inside this VM and checks the farm member service and the module lookup
 * against it. Before any test runs, start rewrites the configuration and waits for the farm member
 * to start. It then swaps the farm member's cluster partition for Spy, a proxy that records each
 * callMethodOnCluster in offered and forwards every call to the real partition. Tests drop
 * packages into the farm directory, invoke farmDeploy and farmUndeploy as a peer would, undeploy
 * through the cluster controller and query deployed modules. The server, the farm directory and
 * offered are shared across tests, so checks on offered look for entries rather than the whole
 * list.
 */
package com.adventnet.j2ee.deployment.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.j2ee.deployment.DeploymentException;
import com.adventnet.j2ee.deployment.service.internal.BEDeploymentManagerSupport;
import com.adventnet.j2ee.deployment.service.internal.DeploymentManagerSupport;
import com.adventnet.j2ee.deployment.service.internal.JarCompressor;
import com.adventnet.j2ee.deployment.service.internal.StartupParams;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.jboss.deployment.DeploymentInfo;
import org.jboss.deployment.MainDeployerMBean;
import org.jboss.ha.framework.interfaces.HAPartition;
import org.jboss.ha.framework.server.FarmMemberService;
import org.jboss.ha.framework.server.FarmMemberServiceMBean.FileContent;
import org.jboss.mx.server.registry.MBeanEntry;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The farm scanner and the module lookup on one server started in this VM. */
public class FarmServiceTest {

    /**
     * The farm member of the default partition, whose attributes and operations the tests read and
     * invoke.
     */
    static final ObjectName FARM = TestServer.name("jboss:service=FarmMember,partition=DefaultPartition");
    static final ObjectName SPY = TestServer.name("test:service=SpyPartition");
    /**
     * The signature for MBean operations that take one String argument.
     */
    static final String[] STRING = {String.class.getName()};

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static MBeanServer server;
    static File farm;
    /** "method parent/file excludeSelf" of each call on the partition. */
    static final List<String> offered = Collections.synchronizedList(new ArrayList<String>());

    /**
     * The management interface that exposes the proxied partition as the HAPartition attribute,
     * the same attribute start reads from the real partition service.
     */
    public interface SpyMBean {
        HAPartition getHAPartition();
    }

    public static class Spy implements SpyMBean {
        /**
         * A proxy over the real partition. Only callMethodOnCluster is recorded, and every call,
         * that one included, is passed on unchanged.
         */
        final HAPartition partition;

        Spy(HAPartition real) {
            partition = (HAPartition) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {HAPartition.class}, (p, m, a) -> {
                if (m.getName().equals("callMethodOnCluster")) {
                    // a[2] is the argument array of the cluster call. Its first element is the
                    // parent directory, and its second is either a FileContent, as farmDeploy
                    // takes, or a plain name, as farmUndeploy takes.
                    Object[] args = (Object[]) a[2];
                    Object file = args[1] instanceof FileContent ? ((FileContent) args[1]).mFile : args[1];
                    // Recorded as method, parent/file and excludeSelf, e.g. farmDeploy
                    // farm/plain.sar true.
                    offered.add(a[1] + " " + args[0] + "/" + file + " " + a[3]);
                }
                return m.invoke(real, a);
            });
        }

        public HAPartition getHAPartition() {
            return partition;
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        TestServer home = new TestServer(tmp.newFolder("home"));
        Path conf = new File(home.serverHome, "conf/jboss-service.xml").toPath();
        // Replaces every element text 5000 with 100 in the copied jboss-service.xml before the
        // kernel reads it.
        Files.write(conf, new String(Files.readAllBytes(conf), StandardCharsets.UTF_8).replace(">5000<", ">100<").getBytes(StandardCharsets.UTF_8));
        ManagementFactory.getPlatformMBeanServer(); // a server of another domain, found before the kernel's
        server = home.startInProcess();
        farm = new File(home.serverHome, "farm");
        // State 3 is the value startInProcess also waits for on the deployment manager. The
        // partition is swapped only once the farm member has reached it.
        await(() -> Integer.valueOf(3).equals(server.getAttribute(FARM, "State")));
        // The spy must be registered before ClusterPartition can name it. From then on, the farm
        // member's cluster calls are recorded.
        server.registerMBean(new Spy((HAPartition) server.getAttribute(TestServer.name("jboss:service=DefaultPartition"), "HAPartition")), SPY);
        server.setAttribute(FARM, new Attribute("ClusterPartition", SPY));
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Checks the condition before each 50 ms sleep and fails after 20 seconds, printing the
        // recorded partition calls to show what the farm did.
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; partition calls: " + offered);
            }
        }
    }

    static File dropInFarm(File file) throws Exception {
        // Moved, not copied, into the farm directory under the same file name; returns the new
        // location.
        return Files.move(file.toPath(), new File(farm, file.getName()).toPath()).toFile();
    }

    static Map parentDUMap() throws Exception {
        // The registry entry gives the farm member's resource instance, whose private parentDUMap
        // is then read by reflection.
        MBeanEntry entry = (MBeanEntry) server.invoke(TestServer.name("JMImplementation:type=MBeanRegistry"), "get", new Object[] {FARM},
                new String[] {ObjectName.class.getName()});
        Field f = FarmMemberService.class.getDeclaredField("parentDUMap");
        f.setAccessible(true);
        return (Map) f.get(entry.getResourceInstance());
    }

    @Test
    public void aPlainModuleInTheFarmIsDeployedHereAPackageOnlyRecordedAndBothOfferedToThePartitionUntilDeleted() throws Exception {
        File sar = dropInFarm(Packages.plainSar(tmp.newFolder(), "plain"));
        File eear = dropInFarm(Packages.eear(tmp.newFolder(), "dropped", false));
        ObjectName tracked = TestServer.name("test:service=Tracked,app=plain");
        // The plain .sar is deployed here, shown by its TrackedService MBean, while both files are
        // offered to the partition with excludeSelf true.
        await(() -> server.isRegistered(tracked) && offered.contains("farmDeploy farm/plain.sar true") && offered.contains("farmDeploy farm/dropped.eear true"));
        // The package is only recorded under its farm-relative key, and its own service is never
        // registered.
        assertTrue(parentDUMap().containsKey("farm/dropped.eear"));
        assertFalse(server.isRegistered(TestServer.name("test:service=Tracked,app=dropped")));
        // Deleting the files must undeploy the .sar, offer both removals and drop the package's
        // key.
        Files.delete(sar.toPath());
        Files.delete(eear.toPath());
        await(() -> !server.isRegistered(tracked) && offered.contains("farmUndeploy farm/plain.sar true")
                && offered.contains("farmUndeploy farm/dropped.eear true"));
        assertFalse(parentDUMap().containsKey("farm/dropped.eear"));
    }

    @Test
    public void aPeersFarmDeployAndUndeployDeployAndUndeployTheInstalledApplicationHere() throws Exception {
        File pkg = Packages.eear(tmp.newFolder(), "peer", false);
        // Installing and then undeploying by name leaves peer installed but not running, so its
        // tracked service is absent.
        server.invoke(TestServer.MANAGER, "install", new Object[] {pkg.getPath()}, STRING);
        server.invoke(TestServer.MANAGER, "undeployByName", new Object[] {"peer"}, STRING);
        ObjectName tracked = TestServer.name("test:service=Tracked,app=peer");
        assertFalse(server.isRegistered(tracked));
        // Cleared so that only the events caused by the peer's deploy below are counted.
        System.setProperty("tracked.events", "");

        // Called as a remote peer would call it: the package arrives as a FileContent and is
        // written into the farm directory.
        server.invoke(FARM, "farmDeploy", new Object[] {"farm", new FileContent(pkg.getName(), Files.readAllBytes(pkg.toPath())), new Date()},
                new String[] {String.class.getName(), FileContent.class.getName(), Date.class.getName()});
        assertTrue(new File(farm, "peer.eear").exists());
        // The installed application's service is created and started again, once each.
        await(() -> "create,start,".equals(System.getProperty("tracked.events")));
        assertTrue(server.isRegistered(tracked));

        server.invoke(FARM, "farmUndeploy", new Object[] {"farm", "peer.eear"}, new String[] {String.class.getName(), String.class.getName()});
        assertFalse(new File(farm, "peer.eear").exists());
        await(() -> !server.isRegistered(tracked));
        // Calls from a peer are not offered back to the partition, so peer.eear never appears
        // among the recorded calls.
        assertFalse(offered.toString(), offered.toString().contains("peer.eear"));
    }

    @Test
    public void aClusterUndeployPassesOverAnEarOfNoCreatedModuleAndUndeploysTheRest() throws Exception {
        File tree = Packages.tree(tmp.newFolder(), "spare", false);
        // A fourth module directory with a module.xml but no library, which the test treats as an
        // ear with no created module.
        Packages.write(new File(tree, "unlisted.ear/META-INF/module.xml"), Packages.moduleInfo("spareUnlisted", ""));
        File pkg = new File(tree.getParentFile(), "spare.eear");
        // Packed here rather than through Packages.eear, so the extra module ends up inside the
        // package.
        JarCompressor.compress(tree, pkg);
        server.invoke(TestServer.MANAGER, "install", new Object[] {pkg.getPath()}, STRING);
        ObjectName tracked = TestServer.name("test:service=Tracked,app=spare");
        assertTrue(server.isRegistered(tracked));

        // The place where the installed package was extracted. The files passed below are its
        // module directories, with the module lacking a created module listed first.
        File extracted = new File(StartupParams.extractLocation, "spare.eear");
        ((BEDeploymentManagerSupport) DeploymentManagerSupport.getInstance()).getController().undeployInCluster("spare",
                new File[] {new File(extracted, "unlisted.ear"), new File(extracted, "web.ear"), new File(extracted, "svc.ear")});
        // The unlisted module is passed over and svc.ear is still undeployed, so its service is
        // gone.
        assertFalse(server.isRegistered(tracked));
    }

    @Test
    public void theModuleOfADeployedSubDeploymentIsFoundInTheJBossServer() throws Exception {
        File pkg = Packages.eear(tmp.newFolder(), "util", false);
        server.invoke(TestServer.MANAGER, "install", new Object[] {pkg.getPath()}, STRING);
        URL sar = null;
        URL ear = null;
        // Scans every deployment for the svc.sar nested in util.eear and keeps its URL and its
        // parent ear's URL.
        for (Object o : (Collection) server.invoke(MainDeployerMBean.OBJECT_NAME, "listDeployed", null, null)) {
            DeploymentInfo di = (DeploymentInfo) o;
            if (di.url.toString().contains("/util.eear/svc.ear/svc.sar")) {
                sar = di.url;
                ear = di.parent.url;
            }
        }
        // The sar resolves to the module name declared in svc.ear's module.xml.
        assertEquals("utilSvc", DeploymentUtil.getModuleName(sar));
        // Both the ear itself and a URL that was never deployed must throw DeploymentException.
        for (URL url : new URL[] {ear, new File(farm, "none.sar").toURL()}) {
            try {
                DeploymentUtil.getModuleName(url);
                fail(url.toString());
            } catch (DeploymentException expected) {
            }
        }
        // The lookup must return the very MBeanServer that startInProcess returned.
        assertSame(server, DeploymentUtil.getLocalServer());
    }
}

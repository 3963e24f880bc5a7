package uk.ac.obtero.relate.model;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.util.Vector;

import junit.framework.TestCase;

import uk.ac.obtero.relate.core.Configuration;
import uk.ac.obtero.relate.core.EventDispatcher;
import uk.ac.obtero.relate.core.Measurement;
import uk.ac.obtero.relate.core.MeasurementManager;
import uk.ac.obtero.relate.events.MeasurementEvent;
import uk.ac.obtero.relate.ip.RelateConnectionEvent;
import uk.ac.obtero.relate.ip.RelateDisconnectionEvent;
import uk.ac.obtero.relate.ip.Service;

/**
 * Measurements in, positions out: the chain EventDispatcher, MeasurementManager, NLRAlgorithm and
 * Model joined as apps/SetupHelper joins them; and Model.readDataFile.
 */
public class TestPositioning extends TestCase {

	/** id, x, y, facing of each device; the first is the local device */
	private static final int[][] SCENARIO = { { 1, 100, 50, 90 }, { 2, 400, 50, 180 },
			{ 3, 100, 450, 270 }, { 4, -150, -200, 45 } };

	/** models the listener received, newest last */
	private Vector models = new Vector();

	private ModelListener recorder = new ModelListener() {
		public void updatedModel(Model model) {
			models.add(model);
		}
	};

	public void testMeasurementsBecomePositions() throws Exception {
		// The local dongle's host info: id 1, side 0 (back); no serial port is opened.
		byte[] hostInfo = new byte[51];
		hostInfo[0] = 1;
		Configuration config = new Configuration(hostInfo);

		EventDispatcher dispatcher = EventDispatcher.getDispatcher();
		MeasurementManager mm = new MeasurementManager(config);
		dispatcher.addEventListener(MeasurementEvent.class, mm);
		NLRAlgorithm nlr = new NLRAlgorithm(config);
		mm.addMeasurementListener(nlr);
		Model model = new Model();
		nlr.addListener(model);
		model.addModelEventListener(recorder);

		RelativeCoordinate[] xy = new RelativeCoordinate[SCENARIO.length];
		for (int i = 0; i < xy.length; i++) {
			xy[i] = new RelativeCoordinate(SCENARIO[i][1], SCENARIO[i][2], SCENARIO[i][3], 0.5,
					SCENARIO[i][0], 0);
		}
		try {
			// A round each 300 ms, as the dongle reports each pair every second.
			for (int round = 0; round < 50 && !placed(); round++) {
				for (int i = 0; i < xy.length; i++) {
					for (int j = 0; j < xy.length; j++) {
						if (i != j) {
							Measurement m = new Measurement(SCENARIO[i][0], SCENARIO[j][0],
									xy[i].distanceTo(xy[j]), xy[j].angleTo(xy[i]));
							m.setTransducers(2);
							dispatcher.getEventQueue().add(new MeasurementEvent(m));
						}
					}
				}
				Thread.sleep(300);
			}
			assertTrue("the model should hold the scenario's positions, last: "
					+ (models.isEmpty() ? "none" : describe((Model) models.lastElement())),
					placed());
		} finally {
			dispatcher.removeEventListener(MeasurementEvent.class, mm);
			mm.close();
			nlr.close();
		}
	}

	/**
	 * @return true if the newest model has every device where the scenario puts it, in the local
	 *         device's frame (origin at the local device, x axis along its facing)
	 */
	private boolean placed() {
		if (models.isEmpty()) {
			return false;
		}
		Model model = (Model) models.lastElement();
		double facing = Math.toRadians(SCENARIO[0][3]);
		for (int i = 0; i < SCENARIO.length; i++) {
			Service s = model.getServiceFor(SCENARIO[i][0]);
			if (s == null) {
				return false;
			}
			double dx = SCENARIO[i][1] - SCENARIO[0][1];
			double dy = SCENARIO[i][2] - SCENARIO[0][2];
			double x = dx * Math.cos(facing) + dy * Math.sin(facing);
			double y = -dx * Math.sin(facing) + dy * Math.cos(facing);
			double heading = (SCENARIO[i][3] - SCENARIO[0][3] + 360) % 360;
			double turn = Math.abs(s.getAngle() - heading) % 360;
			if (Math.abs(s.getX() - x) > 5 || Math.abs(s.getY() - y) > 5
					|| Math.min(turn, 360 - turn) > 3) {
				return false;
			}
		}
		return true;
	}

	private String describe(Model model) {
		String result = "";
		Service[] services = model.getServices();
		for (int i = 0; i < services.length; i++) {
			result += services[i].getCoordinate() + " ";
		}
		return result;
	}

	/**
	 * Devices 2 and 3 only see each other, so map tracing cannot place them: they are left out
	 * and the others are still solved. So is device 2 when only device 1, which has no bearing,
	 * sees it; its readings don't move device 1.
	 */
	public void testUnplacedDevicesLeftOut() {
		Measurement[] measurements = { new Measurement(1, 0, 100, 0), new Measurement(0, 1, 100, 180),
				new Measurement(1, 0, 100, 0), new Measurement(0, 1, 100, 180),
				new Measurement(3, 2, 50, 0), new Measurement(2, 3, 50, 180) };
		NonLinearRegression nlr = new NonLinearRegression();

		assertEquals(0, nlr.computeCoordinates(measurements, 0, 0, 0, 0));
		RelativeCoordinate[] rc = nlr.getNLRCoordinates();
		assertEquals(2, rc.length);
		assertEquals(1, rc[1].getIdOfCordinateOwner());
		assertEquals(100, rc[1].getX());
		assertEquals(0, rc[1].getY());

		measurements = new Measurement[] { new Measurement(1, 0, 100, 0), new Measurement(1, 0, 100, 0),
				new Measurement(2, 1, 100, 90), new Measurement(2, 1, 100, 90) };
		assertEquals(0, nlr.computeCoordinates(measurements, 0, 0, 0, 0));
		rc = nlr.getNLRCoordinates();
		assertEquals(2, rc.length);
		assertEquals(100, rc[1].getX());
		assertEquals(0, rc[1].getY());
	}

	/**
	 * Host info of a device the model does not hold, not placed yet or removed by the cleaner,
	 * comes and goes without harm.
	 */
	public void testHostOfUnknownDevice() throws Exception {
		Model model = new Model(false);
		Service host = new Service(InetAddress.getLoopbackAddress(), "stand-in 2", 2);
		model.eventAction(new RelateConnectionEvent(this, host));
		model.eventAction(new RelateDisconnectionEvent(this, host));
		assertNull(model.getServiceFor(2));
	}

	/**
	 * MockAlgorithm places a reading of 100 at 90 degrees 100 up; a listener it no longer has
	 * gets nothing.
	 */
	public void testMockAlgorithm() {
		MockAlgorithm algorithm = new MockAlgorithm(new Configuration(new byte[51]));
		Model model = new Model(false);
		algorithm.addListener(model);
		algorithm.eventAction(new Measurement(2, 1, 100, 90));
		assertEquals(0, model.getCoordinate(1).getX());
		assertEquals(100, model.getCoordinate(1).getY());

		algorithm.removeListener(model);
		algorithm.eventAction(new Measurement(2, 3, 100, 90));
		assertNull(model.getServiceFor(3));
	}

	public void testReadDataFile() throws Exception {
		File file = File.createTempFile("model", ".txt");
		try {
			FileWriter out = new FileWriter(file);
			// local device, owner, x, y, angle, stderr; an empty line ends a batch
			out.write("1 2 30 40 90 0.5\n1 3 -20 10 180 0.5\n\n1 2 35 40 90 0.5\n\n1 4 0 0 0 0.5\n");
			out.close();

			Model model = new Model(false);
			model.addModelEventListener(recorder);
			model.readDataFile(file.getPath());

			assertEquals("one update per batch", 3, models.size());
			Model first = (Model) models.get(0);
			assertEquals(2, first.getIds().size());
			assertEquals(30, first.getCoordinate(2).getX());
			assertEquals(180, first.getCoordinate(3).getAngle());
			Model second = (Model) models.get(1);
			assertEquals("a later batch replaces a device's coordinate", 35,
					second.getCoordinate(2).getX());
			assertEquals("earlier devices stay", -20, second.getCoordinate(3).getX());
			assertNotNull("the last batch needs no empty line after it", model.getServiceFor(4));
		} finally {
			file.delete();
		}
	}
}

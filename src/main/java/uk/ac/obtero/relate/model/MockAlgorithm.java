package uk.ac.obtero.relate.model;

import uk.ac.obtero.relate.core.Configuration;
import uk.ac.obtero.relate.core.Measurement;
import uk.ac.obtero.relate.ip.RelateServiceEvent;
import uk.ac.obtero.relate.ip.Service;

/**
 * Utility algorithm to wrap up raw measurements in a service.
 */
public class MockAlgorithm extends Algorithm {

    /**
     * A set of services.
     */
    Service[] services;

    /**
     * Instantiate a MockAlgorithm.
     * @param config a Configuration object
     */
    protected MockAlgorithm(Configuration config) {
        super(config);
    }

    /**
     * Run the algorithm on a measurement to get a service.
     * @param measurement a measurement event.
     */
    public void eventAction(Measurement measurement) {
        Service[] result = runAlgo(measurement);
        fireEvent(new RelateServiceEvent(this, result));
    }

    /**
     * Wrap up the raw measurement information into a relative coordinate and
     * then a service.
     * @param measurement the Measurement to wrap up.
     * @return a service containing the relative coordinate.
     */
    private Service[] runAlgo(Measurement measurement) {
        logger.debug("wrapping up measurement in a service");
        double angle = Math.toRadians(measurement.getAngle());
        double distance = measurement.getDistance();
        // The cast keeps only the low 8 bits of the device id, so an id of 300 becomes 44.
        byte id = (byte) measurement.getDeviceId();
        RelativeCoordinate rc = new RelativeCoordinate();
        // Converts polar (distance, angle in degrees, taken to radians above) to Cartesian
        // coordinates. For example, distance 10 at angle 90 gives x ≈ 0 and y = 10.
        rc.setX(distance * Math.cos(angle));
        rc.setY(distance * Math.sin(angle));
        rc.setIdOfCordinateOwner(id);
        rc.setIdOfLocalDevice(config.getLocalDeviceId());
        Service s = new Service();
        s.setTimestamp(measurement.getTimeStamp());
        s.setCoordinate(rc);
        s.setDeviceId(id);
        // Each measurement always yields exactly one service.
        return new Service[] { s };
    }
}

/**
 * One particle-particle or particle-wall contact of a time-step row: id and contact point, the
 * contact force and the ids of the two particles it joins (only the first is used for walls).
 */
public class Contact {

    private long id;
    private double[] coordinates;
    private double[] force;
    private long[] particle_ids;

    public Contact(long id, double[] coordinates){
        this.id = id;
        this.coordinates = coordinates;
    }

    public double[] getCoordinates(){
        return coordinates;
    }

    public void setForce(double[] force){
        this.force = force;
    }

    public double[] getForce(){
        return force;
    }

    public void setParticle_ids(long[] particle_ids){
        this.particle_ids = particle_ids;
    }

    public long[] getParticle_ids(){
        return particle_ids;
    }
}

/**
 * One DEM particle of a time-step row: id and position from its c000001_ cell, then volume, mass
 * and velocity from its r000001vl_ to r000003vl_ cells.
 */
public class Particle {

    private long id;
    private double[] coordinates;
    private double volume;
    private double mass;
    private double[] velocity;

    public Particle(long id, double[] coordinates){
        this.id = id;
        this.coordinates = coordinates;
    }

    public double[] getCoordinates(){
        return coordinates;
    }

    public void setVolume(double volume){
        this.volume = volume;
    }

    public void setMass(double mass){
        this.mass = mass;
    }

    public double getMass(){
        return mass;
    }

    public void setVelocity(double[] velocity){
        this.velocity = velocity;
    }

    public double[] getVelocity(){
        return velocity;
    }
}

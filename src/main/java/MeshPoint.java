/**
 * One node of the static mesh: its id (from the M:c000001_ qualifier) and its x, y, z coordinates.
 */
public class MeshPoint {

    private long id;
    private double[] coordinates;

    public MeshPoint(long id, double[] coordinates){
        this.id = id;
        this.coordinates = coordinates;
    }

    public long getId(){
        return id;
    }

    public double[] getCoordinates(){
        return coordinates;
    }
}

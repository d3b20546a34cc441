package unnamed;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;

/** Lays the window out edge to edge with androidx.activity. */
public class EdgeToEdgeApi35 extends EdgeToEdgeLegacy {
    public EdgeToEdgeApi35(ComponentActivity activity) {
        super(activity);
    }

    @Override
    public void apply() {
        EdgeToEdge.enable((ComponentActivity) activity);
    }
}

// Stand-in for the game engine runner's base class of extensions: the runner calls onResume()
// on each extension when its activity resumes.
package com.jaldania.sunflower;

public class RunnerSocial {

    public void onResume() {
    }
}

/*
 * Stand-in for the Nokia sound API: the phone's sound device, which the emulator lacks. It plays
 * nothing; getState() reports 0 (playing) from play until stop, and 1 otherwise. It holds only
 * what GameCanvas uses.
 */
package com.nokia.mid.sound;

public class Sound {
    private int state = 1;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        if (data == null) {
            throw new IllegalArgumentException("no sound data");
        }
        state = 1;
    }

    public void play(int loop) {
        state = 0;
    }

    public void stop() {
        state = 1;
    }

    public int getState() {
        return state;
    }
}

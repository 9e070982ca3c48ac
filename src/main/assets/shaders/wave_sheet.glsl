// Wave sprites on the water (WaveSheet): attrib0 position, attrib1 texture coordinate inside the
// first frame, attrib2 the sprite's time offset. Each sprite steps through uFrameCount frames
// (uFrameWidth apart in u) once per uPeriodMs and sways by uWaveShiftXDiameter.
uniform mat3 uMVMatrix;
uniform float uTime;
uniform float uFrameWidth;
uniform float uFrameCount;
uniform float uPeriodMs;
uniform float uWaveShiftXDiameter;
attribute vec2 attrib0;
attribute vec2 attrib1;
attribute float attrib2;
varying vec2 vTexCoord;

void main() {
    float phase = fract((uTime + attrib2) / uPeriodMs);
    vTexCoord = vec2(attrib1.x + floor(phase * uFrameCount) * uFrameWidth, attrib1.y);
    vec2 pos = attrib0 + vec2(0.5 * uWaveShiftXDiameter * sin(6.2831853 * phase), 0.0);
    gl_Position = vec4((uMVMatrix * vec3(pos, 1.0)).xy, 0.0, 1.0);
}
[FS]
precision mediump float;
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
uniform sampler2D tex0;
uniform vec4 uColor;
varying vec2 vTexCoord;

void main() {
    gl_FragColor = texture(tex0, vTexCoord) * uColor;
}

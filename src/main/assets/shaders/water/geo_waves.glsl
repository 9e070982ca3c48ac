// Geometric waves (GeometricWaves): blends two neighbouring wave animation frames (tex0, tex1)
// by geo_frame_time into the wave data texture, shifted by the wind offset; params3.y scales the
// wave height. attrib0 is the clip-space position, attrib1 the texture coordinate.
attribute vec2 attrib0;
attribute vec2 attrib1;
varying vec2 vTexCoord;

void main() {
    vTexCoord = attrib1;
    gl_Position = vec4(attrib0, 0.0, 1.0);
}
[FS]
precision mediump float;
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
uniform sampler2D tex0;
uniform sampler2D tex1;
uniform float geo_frame_time;
uniform vec4 params3;
uniform vec4 offset;
varying vec2 vTexCoord;

void main() {
    vec2 uv = fract(vTexCoord + offset.xy);
    vec4 a = texture(tex0, uv);
    vec4 b = texture(tex1, uv);
    vec4 wave = mix(a, b, geo_frame_time);
    // xy: the surface slope around 0.5, scaled by the wave height; z: height; w: foam
    wave.xy = 0.5 + (wave.xy - 0.5) * params3.y;
    wave.w *= params3.z;
    gl_FragColor = wave;
}

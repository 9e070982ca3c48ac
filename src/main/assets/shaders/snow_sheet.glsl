// Snow flakes (SnowSheet), a plain working shader: attrib0 position, attrib1 texture coordinate,
// attrib2 the flake's start offset (0..1), its fall rate and the height it falls through.
// uConstant is the time-driven fall distance.
uniform mat3 uMVMatrix;
uniform float uConstant;
attribute vec2 attrib0;
attribute vec2 attrib1;
attribute vec3 attrib2;
varying vec2 vTexCoord;

void main() {
    float fall = fract(attrib2.x + uConstant * attrib2.y) * attrib2.z - 0.5 * attrib2.z;
    vTexCoord = attrib1;
    gl_Position = vec4((uMVMatrix * vec3(attrib0.x, attrib0.y + fall, 1.0)).xy, 0.0, 1.0);
}
[FS]
precision mediump float;
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
uniform sampler2D tex0;
uniform vec4 uColor[1];
varying vec2 vTexCoord;

void main() {
    gl_FragColor = texture(tex0, vTexCoord) * uColor[0];
}

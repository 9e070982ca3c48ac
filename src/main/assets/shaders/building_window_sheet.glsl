// Lit windows of a building (BuildingWindowSheet): attrib0 position, attrib1 the window's colour,
// attrib2 its room index. A room is lit when its index, shifted by uRoomIndexOffset and wrapped at
// uRoomCount, is at most uMaxLitRoomIndex; the colour then takes the colour transform (uCtMultiply,
// uCtAdd). Unlit windows are not drawn.
uniform mat3 uMVMatrix;
uniform int uRoomCount;
uniform int uMaxLitRoomIndex;
uniform int uRoomIndexOffset;
attribute vec2 attrib0;
attribute vec4 attrib1;
attribute float attrib2;
varying vec4 vColor;

void main() {
    float count = max(float(uRoomCount), 1.0);
    float room = mod(attrib2 + float(uRoomIndexOffset), count);
    float lit = room <= float(uMaxLitRoomIndex) ? 1.0 : 0.0;
    vColor = attrib1 * lit;
    gl_Position = vec4((uMVMatrix * vec3(attrib0, 1.0)).xy, 0.0, 1.0);
}
[FS]
precision mediump float;
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
uniform vec4 uCtMultiply;
uniform vec4 uCtAdd;
varying vec4 vColor;

void main() {
    if (vColor.a <= 0.0) discard;
    gl_FragColor = clamp(vColor * uCtMultiply + uCtAdd, 0.0, 1.0);
}

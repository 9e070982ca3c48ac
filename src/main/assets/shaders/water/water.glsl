// The water surface (WaterLayer). attrib0 is the position in the layer (the view's pixels from
// the horizon down), uMVMatrix its transform. Each pixel casts a ray from the camera (height
// params3.x, pitch `rotation`, focal length params2.x) onto the water plane; the waves (tex0,
// moved by `offset`) and ripples (tex1, INTERACTIVE) bend its normal, which mixes the sky's
// reflection (airColor) with the water's own colour lit by lightColor. params3.y: wave height,
// params3.z: foam share. PHOTO draws over the photo (tex2) where its mask (tex3) has water;
// frozen shows ice.
uniform mat3 uMVMatrix;
uniform vec4 viewport;
attribute vec2 attrib0;
attribute vec2 attrib1;
varying vec2 vTexCoord;
varying vec2 vScreen;

void main() {
    vTexCoord = attrib1;
    // -1 at the horizon, +1 at the bottom; x from -aspect to +aspect
    vScreen = vec2((attrib1.x * 2.0 - 1.0) * viewport.z, attrib1.y * 2.0 - 1.0);
    gl_Position = vec4((uMVMatrix * vec3(attrib0, 1.0)).xy, 0.0, 1.0);
}
[FS]
precision mediump float;
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
uniform sampler2D tex0;
uniform sampler2D tex1;
uniform sampler2D tex2;
uniform sampler2D tex3;
uniform vec4 params2;
uniform vec4 params3;
uniform vec4 offset;
uniform mat3 rotation;
uniform vec4 lightColor;
uniform vec4 airColor;
uniform int frozen;
varying vec2 vTexCoord;
varying vec2 vScreen;

void main() {
    vec3 ray = normalize(rotation * vec3(vScreen.x * 0.5, -0.05 - max(vScreen.y, 0.0) * 0.5, params2.x));
    float t = params3.x / max(-ray.y, 0.001);
    vec2 ground = ray.xz * t * 0.05;
    vec4 wave = texture(tex0, fract(ground + offset.xy));
    vec3 normal = normalize(vec3(wave.x - 0.5, 1.0, wave.y - 0.5));
#ifdef INTERACTIVE
    vec3 ripple = texture(tex1, fract(ground + offset.zw)).xyz - 0.5;
    normal = normalize(normal + vec3(ripple.x, 0.0, ripple.z));
#endif
    float fresnel = pow(1.0 - max(dot(normal, -ray), 0.0), 3.0);
    vec3 deep = vec3(0.05, 0.2, 0.3) * lightColor.rgb;
    vec3 color = mix(deep, airColor.rgb, clamp(fresnel, 0.0, 1.0));
    color = mix(color, lightColor.rgb, wave.w * params3.z);
    if (frozen == 1) {
        color = mix(color, vec3(0.85, 0.9, 0.95) * lightColor.rgb, 0.8);
    }
    float alpha = 1.0;
#ifdef PHOTO
    alpha = texture(tex3, vTexCoord).a;
    color = mix(texture(tex2, vTexCoord).rgb, color, 0.6);
#endif
    gl_FragColor = vec4(color * alpha, alpha);
}

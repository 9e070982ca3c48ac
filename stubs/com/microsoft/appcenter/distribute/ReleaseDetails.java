// Stand-in for App Center Distribute's ReleaseDetails (the App Center SDK is retired and cannot be
// had here). The app only passes it along as the type of the release being downloaded.
package com.microsoft.appcenter.distribute;

public class ReleaseDetails {
}

/*
 * Registers the package-private usage issue with lint under the SDK's vendor details, which is how
 * lint finds the detector that reports it.
 */
package io.quarara

import com.android.tools.lint.client.api.IssueRegistry
import com.android.tools.lint.client.api.Vendor
import com.android.tools.lint.detector.api.Issue

class PackagePrivateIssueRegistry : IssueRegistry() {
    override val issues: List<Issue> =
        listOf(PackagePrivateUsageDetector.packagePrivateIssue)
    /**
     * Both levels are 10, so this registry declares and requires the same lint API.
     */
    override val api: Int = 10
    override val minApi: Int = 10

    override val vendor: Vendor =
        Vendor(
            vendorName = "Quarara Android SDK",
            identifier = "io.quarara:quarara-sdk-android",
            feedbackUrl = "https://docs.vendor.example",
            contact = "contact@vendor.example"
        )
}

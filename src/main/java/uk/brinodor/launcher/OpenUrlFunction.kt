/*
 * Wraps AppModel.openUrl as a plain (String) -> Unit function value.
 */
package uk.brinodor.launcher

internal class OpenUrlFunction(private val appModel: AppModel) : (String) -> Unit {
    override fun invoke(url: String) = appModel.openUrl(url)
}

package dev.capsule.resolve

import dev.capsule.format.CapsuleFormat
import dev.capsule.format.CapsuleSigning
import dev.capsule.provision.CapsuleCoordinate
import dev.capsule.provision.CapsuleProvisioner
import org.gradle.api.Plugin
import org.gradle.api.initialization.Settings
import org.gradle.api.logging.Logging
import java.io.File
import java.util.Base64

/**
 * Settings-level plugin.
 *
 * It exposes each declared capsule as a `file://` Maven repository scoped to the SDKs' groups
 * (which the build script then depends on as usual). The repository *locations* are registered
 * in `settingsEvaluated`, while the capsules themselves are provisioned from the `rootProject`
 * hook.
 *
 * If a capsule is unavailable or fails verification, a warning is logged and resolution falls
 * through to the declared fallback repositories.
 */
abstract class CapsuleSettingsPlugin : Plugin<Settings> {

    private val logger = Logging.getLogger(CapsuleSettingsPlugin::class.java)

    override fun apply(settings: Settings) {
        val ext = settings.extensions.create("capsule", CapsuleResolveExtension::class.java)
        val cacheRoot = File(settings.gradle.gradleUserHomeDir, "capsule/exploded")
        val provisioner = CapsuleProvisioner(cacheRoot)

        // Step 1 (settings evaluated): register capsule repos + fallbacks. The capsule
        // repository's *location* is deterministic (the provisioner's per-SDK dir), so it can be
        // configured ahead of provisioning.
        settings.gradle.settingsEvaluated {
            // Runs after the settings script body, so repositories the script declares come first;
            // capsule repositories are then added before fallbacks.
            val depRepos = settings.dependencyResolutionManagement.repositories
            val pluginRepos = settings.pluginManagement.repositories
            val declaredGroups = ext.sdks.map { CapsuleCoordinate.parse(it.notation).group }.toSet()

            for (sdk in ext.sdks) {
                val coord = CapsuleCoordinate.parse(sdk.notation)
                // The directory may not exist yet; provisioning fills it later in the rootProject
                // hook.
                val repoDir = provisioner.repoDir(coord)
                depRepos.maven {
                    it.name = "capsule-${coord.group}-${coord.artifact}"
                    it.url = repoDir.toURI()
                    it.content { c -> c.includeGroup(coord.group) }
                }
                // Register the capsule repo on pluginManagement too, so plugin requests can
                // resolve from the capsule.
                pluginRepos.maven {
                    it.name = "capsule-plugins-${coord.group}-${coord.artifact}"
                    it.url = repoDir.toURI()
                    it.content { c -> c.includeGroup(coord.group) }
                }
            }
            ext.fallbacks.forEachIndexed { i, url ->
                depRepos.maven {
                    it.name = "capsule-fallback-$i"
                    it.setUrl(url)
                    // Fallbacks serve only the groups of declared SDKs, so other dependencies
                    // never resolve from them.
                    it.content { c -> declaredGroups.forEach { g -> c.includeGroup(g) } }
                }
                pluginRepos.maven {
                    it.name = "capsule-plugins-fallback-$i"
                    it.setUrl(url)
                    it.content { c -> declaredGroups.forEach { g -> c.includeGroup(g) } }
                }
            }
        }

        // Step 2 (root project available): provision capsules that aren't provisioned yet.
        // Failures degrade to the fallback repositories.
        settings.gradle.rootProject { root ->
            for (sdk in ext.sdks) {
                val coord = CapsuleCoordinate.parse(sdk.notation)
                // A directory provisioned by an earlier build is reused without re-resolving or
                // re-verifying.
                if (provisioner.isProvisioned(coord)) continue
                try {
                    val notation = "${coord.notation}@${CapsuleFormat.EXTENSION}"
                    val cfg = root.configurations.detachedConfiguration(root.dependencies.create(notation))
                    // Non-transitive, so only the cap artifact itself resolves; zero or several
                    // files fail the check below.
                    cfg.isTransitive = false
                    val capFile = cfg.resolve().singleOrNull()
                        ?: error("no cap artifact resolved for ${coord.notation}")
                    // Without a key the capsule is provisioned unverified; malformed base64 throws
                    // and is caught below.
                    val publicKey = sdk.publicKeyBase64?.let {
                        CapsuleSigning.publicKeyFromX509(Base64.getDecoder().decode(it))
                    }
                    provisioner.provision(coord, capFile, publicKey)
                    logger.info("Capsule: warmed ${coord.notation} -> ${provisioner.repoDir(coord)}")
                } catch (e: Throwable) {
                    logger.warn("Capsule: fast-path unavailable for ${coord.notation}; resolving from fallback. (${e.message})")
                }
            }
        }
    }
}

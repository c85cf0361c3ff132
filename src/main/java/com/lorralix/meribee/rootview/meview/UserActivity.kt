/*
 * Shows the signed-in user's profile: email, nickname and avatar, plus rows for renaming, password
 * change, account deletion and logout. Profile data comes from MyConfig.user when it is already
 * set; otherwise getUserDetail is requested and its user is stored back into MyConfig.user, which
 * the rename launcher and the EventBus handlers read later. The avatar runs through
 * checkPermission, doPic, launcherPic (picker), UCrop, onActivityResult and then uploadPic, and a
 * successful upload has OssUtils fetch the image again. Logout clears the stored tokens and
 * MyConfig, then posts CloseEvent, which getCloseEvent answers by finishing.
 */
package com.lorralix.meribee.rootview.meview

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.net.toFile
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.permissionx.guolindev.PermissionX
import com.lorralix.commonpart.utils.CheckUtils
import com.lorralix.meribee.BaseToolBarActivity
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.MyConfig
import com.lorralix.meribee.databinding.ActivityUserBinding
import com.lorralix.meribee.event.CloseEvent
import com.lorralix.meribee.event.UserEvent
import com.lorralix.meribee.gone
import com.lorralix.meribee.loginview.ForgetPwdActivity
import com.lorralix.meribee.loginview.LoginPreActivity
import com.lorralix.meribee.net.ApiServices
import com.lorralix.meribee.net.ServiceCreator
import com.lorralix.meribee.net.UserService
import com.lorralix.meribee.utils.DataStoreUtils
import com.lorralix.meribee.utils.OssUtils
import com.lorralix.meribee.utils.ToastUtil
import com.yalantis.ucrop.UCrop
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class UserActivity : BaseToolBarActivity() {
    lateinit var binding: ActivityUserBinding

    /**
     * This is registered in a property initializer, so it exists before the activity is started,
     * which the Activity Result API requires of every launcher.
     */
    private val launcherName = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val resultCode = it.resultCode
        if (resultCode == Activity.RESULT_OK) {
            // The name editor updates MyConfig.user, so the label is refreshed only when it
            // reports RESULT_OK; with no user loaded yet the saved name comes from the result.
            binding.nickname.text = MyConfig.user?.nickname ?: it.data?.getStringExtra("newName")
        }
    }

    val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val resultCode = it.resultCode
        when (resultCode) {
            RESULT_OK -> {
            }
            else -> {
            }
        }
    }

    /**
     * Only a RESULT_OK pick with a non-null URI goes on to cropping, and a null intent here would
     * throw at the !!. UCrop is set to a 1:1 ratio with output capped at 300 by 300 pixels.
     * Because UCrop.start(this) uses the classic request code, the crop result comes back in
     * onActivityResult and not in any launcher.
     */
    private val launcherPic = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            val data = it.data!!
            val selectedImageUri = data.data
            selectedImageUri?.let {
                // The destination is always userIcon.jpg in the same folder, so each crop
                // overwrites the previous one.
                val imageFile = createImageFile(this)
                cropImageUri = Uri.fromFile(imageFile)
                val options = UCrop.of(selectedImageUri, Uri.fromFile(imageFile))
                options.withAspectRatio(1F, 1F)
                options.withMaxResultSize(300, 300)
                options.start(this)
            }
        }
    }


    /**
     * Records the crop destination picked in launcherPic. onActivityResult takes its file from
     * UCrop.getOutput instead.
     */
    var cropImageUri: Uri? = null
    /**
     * binding is lateinit, so any access to it before this runs throws
     * UninitializedPropertyAccessException.
     */
    override fun initRootView() {
        super.initRootView()
        binding = ActivityUserBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }

    override fun initData() {
        super.initData()
        initProgressBar()
        getUserInfo()
    }

    /**
     * initPic runs first, so the locally stored avatar shows before any network reply. A cached
     * user fills the labels with no request at all.
     */
    private fun getUserInfo() {
        val token = DataStoreUtils.getString("token", "")
        initPic()
        if (MyConfig.user != null) {
            binding.account.text = MyConfig.user!!.email
            binding.nickname.text = MyConfig.user!!.nickname
        } else {
            ServiceCreator.create(UserService::class.java).getUserDetail().observe(this) {
                // "10001" is the success code that every response in this screen is checked
                // against.
                if ("10001" == it.code) {
                    // If the reply carries no user, MyConfig.user stays null and the labels stay
                    // blank.
                    MyConfig.user = it.data?.user
                    MyConfig.user?.let { user ->
                        // Re-download the avatar only when the server copy changed
                        if (user.latestUpdated.equals(DataStoreUtils.getString("latestUpdated"))) {
                            initPic()
                        } else {
                            OssUtils.downPicAndSaveRetrofit(this, token, DataStoreUtils.getString("user_id"))
                        }
                        binding.account.text = user.email
                        binding.nickname.text = MyConfig.user!!.nickname
                    }

                } else {
                    // Any other code is shown to the user through ToastUtil, and the fields stay
                    // unchanged.
                    ToastUtil.showStateCode(it.code)
                }

            }
        }
    }

    override fun initView() {
        super.initView()

        initToolbar(binding.head.toolBar)
        binding.head.done.gone()
        binding.head.title.setText(R.string.profile)

        binding.logout.setOnClickListener {
            doLogout()
        }

        binding.rlChangePwd.setOnClickListener {
            changePwd()
        }

        binding.rlDelete.setOnClickListener {
            doDelete()
        }
        binding.rlPic.setOnClickListener {
            checkPermission()
        }
        binding.rlNickname.setOnClickListener {
            doEditName()
        }
    }

    private fun doEditName() {
        val intent = Intent(this, UserNameEditActivity::class.java)
        intent.putExtra("title", getString(R.string.edit_name))
        // Before the profile has loaded there is no user yet, and the editor starts empty.
        intent.putExtra("name", MyConfig.user?.nickname)
        launcherName.launch(intent)
    }

    private fun checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Both read and write storage must be granted; below Android M these are granted at
            // install, and from Android 11 on the write permission is no longer granted to an app
            // targeting it, while the picker needs neither: in both cases the picker opens directly.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                doPic()
            } else {
                requestPermission()
            }
        } else {
            doPic()
        }
    }

    /**
     * If any permission is denied, nothing happens: no picker and no message, so the user has to
     * tap the avatar row again.
     */
    private fun requestPermission() {
        PermissionX.init(this).permissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE).request { allGranted, grantedList, deniedList
            ->
            if (allGranted) {
                doPic()
            }
        }
    }

    private fun doPic() {
        val intent = Intent("android.intent.action.PICK", null)
        intent.type = "image/*"
        launcherPic.launch(intent)
    }

    // UCrop delivers the cropped image through the classic result callback
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        resultCode.let {
            if (it == Activity.RESULT_OK) {
                // Only the UCrop request code is handled, and a cancelled crop is ignored. toFile
                // accepts only file: URIs. That holds here because the destination was built with
                // Uri.fromFile, but a content URI would throw.
                if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
                    val resultUri = UCrop.getOutput(data!!)
                    uploadPic(resultUri!!.toFile())
                }
            }
        }
    }

    var file: File? = null
    /**
     * The image goes up as a multipart part named "image" with type image/jpg, next to the user id
     * as a body with no media type. The progress bar stays up until the reply arrives. On success
     * the avatar is downloaded again through OssUtils and is not shown from the local crop.
     */
    fun uploadPic(file: File) {
        showProgress()
        this.file = file
        val requestBody = file.asRequestBody("image/jpg".toMediaTypeOrNull())
        val imageBody = MultipartBody.Part.createFormData("image", file.name, requestBody)
        val token = DataStoreUtils.getString("token", "")
        ServiceCreator.create(UserService::class.java).updateUserIcon(imageBody, DataStoreUtils.getString("user_id").toRequestBody(null)).observe(this) {
            dismissProgress()
            if ("10001" == it.code) {
                OssUtils.downPicAndSaveRetrofit(this, token, DataStoreUtils.getString("user_id"))
            } else {
                ToastUtil.showStateCode(it.code)
            }
        }
    }

    /**
     * The folder sits under the app-specific external files directory. Only the File object is
     * returned here, and UCrop writes the image itself.
     */
    private fun createImageFile(context: Context): File {
        val fileDir = context.getExternalFilesDir(null)
        val path = "$fileDir/image"
        val file = File(path)
        if (!file.exists()) {
            file.mkdirs()
        } else {
            file.delete()
            file.mkdirs()
        }

        return File(file, "userIcon" + ".jpg")
    }

    private fun doDelete() {
        startActivity(Intent(this, DeleteActivity::class.java))
    }

    /**
     * The email extra is added only when the account label is non-empty and passes
     * CheckUtils.checkEmail. Otherwise ForgetPwdActivity opens without it, but isUser is always
     * true.
     */
    private fun changePwd() {
        val account = binding.account.text
        val intent = Intent(this, ForgetPwdActivity::class.java)
        if (account.isNotEmpty() && CheckUtils.checkEmail(account.toString())) {
            intent.putExtra("email", account.toString())
        }
        intent.putExtra("isUser", true)
        launcher.launch(intent)
    }

    /**
     * Nothing is cleared until the server confirms with "10001". On any other code the user stays
     * signed in and sees a toast.
     */
    private fun doLogout() {
        showProgress()
        ApiServices.userService.logout().observe(this) {
            dismissProgress()
            val state = it.code
            when (state) {
                "10001" -> {
                    startActivity(Intent(this, LoginPreActivity::class.java))
                    finish()
                    MyConfig.currentToken = ""
                    // runBlocking holds the main thread until the DataStore writes finish, so the
                    // stored tokens are empty before CloseEvent goes out. Emptying latestUpdated
                    // makes the comparison in getUserInfo fail for any non-empty server value, so
                    // the avatar is downloaded again after the next login.
                    runBlocking {
                        DataStoreUtils.putString("token", "")
                        DataStoreUtils.putString("refresh_token", "")
                        DataStoreUtils.putString("latestUpdated", "")
                        DataStoreUtils.putString("last_gateway_id", "")

                    }
                    MyConfig.user = null
                    // The default bus delivers this to every registered subscriber, including
                    // getCloseEvent here, which calls finish again on an activity that is already
                    // finishing.
                    EventBus.getDefault().post(CloseEvent())
                }
                else -> {
                    ToastUtil.showStateCode(state)
                }
            }
        }
    }

    override fun doLostConnect(src: Int) {

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Any CloseEvent finishes this screen, whoever posts it.
     */
    @Subscribe
    fun getCloseEvent(event: CloseEvent) {
        finish()
    }

    @Subscribe
    fun getUserEvent(event: UserEvent) {
        // Message strings other than these two are ignored. Both branches do nothing while no user
        // is loaded.
        when (event.msg) {
            "UserNameUpdate" -> {
                if (MyConfig.user != null) {
                    binding.nickname.text = MyConfig.user!!.nickname
                }
            }
            "UserIcon" -> {
                if (MyConfig.user != null) {
                    initPic()
                }
            }
        }
    }

    /**
     * Glide loads whatever OssUtils.write returns for the stored user id. Memory and disk caching
     * are both skipped, so a re-downloaded file under the same name shows its new content and not
     * an earlier cached image. The placeholder is shown while loading.
     */
    private fun initPic() {
        val readFile = OssUtils.write(this, DataStoreUtils.getString("user_id"))
        Glide.with(this)
            .load(readFile)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .placeholder(R.mipmap.default_gateway)
            .into(binding.userPic)
    }
}

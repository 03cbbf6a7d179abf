/*
 * Shows a small text-entry popup with an HTML title, an input box, an optional show-password
 * checkbox, and OK and Cancel buttons. Registered listeners are called in the order they were
 * added. OK passes the dialog and the current text to actionTextEntered without closing it, so a
 * listener must dismiss it. The Cancel button, the back key or a touch outside calls actionCancel.
 */
package obbemex.lansarix.bluetooth.mykadreader;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Vector;

public class CDialogEnterText extends Dialog
{
  /**
   * Lets the anonymous OK handler hand the outer dialog to the listeners.
   */
  private Dialog m_Dialog = this;

  private EditText m_EditTextBox;
  private CheckBox m_CheckBoxShowPassword;

  private Vector<CIDialogEnterTextListener> m_Listener;

  public CDialogEnterText(Context context, String szTitle, String szText, boolean isPassword, final boolean onlyNumber)
  {
    super(context);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setCanceledOnTouchOutside(true);
    setContentView(R.layout.popup_enter_text);
    // The window wraps its content in both directions.
    getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
    setOnCancelListener(new OnCancelListener()
    {

      @Override
      public void onCancel(DialogInterface dialog)
      {
        processListenerCancel();
      }

    });

    m_EditTextBox = findViewById(R.id.Poppup_Enter_Text_EditText_Text);
    m_EditTextBox.setText(szText);
    // Number-only input replaces the input type; a password transformation set below still masks
    // the digits.
    if(onlyNumber == true)
    {
      m_EditTextBox.setInputType(InputType.TYPE_CLASS_NUMBER);
    }
    m_CheckBoxShowPassword = findViewById(R.id.Poppup_Enter_Text_CheckBox_ShowPassword);
    m_CheckBoxShowPassword.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
    {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        // Unchecked masks the text and checked shows it plainly; this takes effect only when the
        // box is toggled.
        if(isChecked == false)
          m_EditTextBox.setTransformationMethod(PasswordTransformationMethod.getInstance());
        else
          m_EditTextBox.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
      }
    });
    if(isPassword)
    {
      m_CheckBoxShowPassword.setVisibility(View.VISIBLE);
      m_EditTextBox.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }
    else
    {
      m_CheckBoxShowPassword.setVisibility(View.GONE);  
    }

    TextView textView = findViewById(R.id.Poppup_Enter_Text_TextView_Title);
    // The title is parsed as HTML, so tags in it format the text.
    textView.setText(Html.fromHtml(szTitle));

    Button buttonCancel = findViewById(R.id.Poppup_Enter_Text_Button_Cancel);
    buttonCancel.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        processListenerCancel();
        // dismiss does not fire the cancel listener, so listeners get actionCancel only once here.
        dismiss();
      }
    });


    Button okButton = findViewById(R.id.Poppup_Enter_Text_Button_Ok);
    okButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View arg0)
      {
        processListenerEnterText(m_Dialog, m_EditTextBox.getText().toString());
      }
    });
  }

  public void clearEditText()
  {
    if(m_EditTextBox != null)
      m_EditTextBox.setText("");
  }


  /**
   * The list is created on the first add; duplicates are kept, so a listener added twice is called
   * twice.
   */
  public void addListener(CIDialogEnterTextListener listener)
  {
    if(m_Listener == null)
      m_Listener = new Vector<CIDialogEnterTextListener>();
    m_Listener.add(listener);

  }

  /**
   * Removes one occurrence, and does nothing when no listener was ever added.
   */
  public void removeListener(CIDialogEnterTextListener listener)
  {
    if(m_Listener == null)
      return;
    if(m_Listener.size() < 1)
      return;
    if(m_Listener.contains(listener))
      m_Listener.remove(listener);
  }



  /**
   * Listeners are called by index in the order added; a null list means none are registered.
   */
  private void processListenerEnterText(Dialog dialog, String szText)
  {
    CIDialogEnterTextListener listener;
    if(m_Listener == null) return;
    for(int index = 0; index < m_Listener.size(); index++)
    {
      listener = m_Listener.get(index);
      listener.actionTextEntered(dialog, szText);
    }
  }
  
  private void processListenerCancel()
  {
    CIDialogEnterTextListener listener;
    if(m_Listener == null) return;
    for(int index = 0; index < m_Listener.size(); index++)
    {
      listener = m_Listener.get(index);
      listener.actionCancel();
    }
  }

 

}

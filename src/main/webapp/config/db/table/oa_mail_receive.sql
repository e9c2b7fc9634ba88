create table oa_mail_receive
(
id int identity not null,
mailid int null,
userid int null,
fromuser int null,
emltitle varchar(1000) null,
attachmentcount int null,
hadread int null,
hadreceive int null,
receivetime datetime null,
isreceipt int null,
needreceipt int null,
iscc int null,
sendorder int null,
deleteflag int null,
deletedate int null,
deleteafterread int null,
totopdate datetime null,
primary key (id)
)

create table oa_sms_delaysend
(
id int identity not null,
sendid int null,
totel text null,
sms text null,
maxlen int null,
signature varchar(255) null,
sendondate int null,
sendontime int null,
primary key (id)
)

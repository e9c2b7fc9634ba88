create table oa_sms_service
(
id int identity not null,
pid int null,
typeid int null,
unit int null,
name varchar(255) null,
code varchar(255) null,
displayorder int null,
ispublic int null,
paramcount int null,
paramtype varchar(255) null,
taskscript text null,
primary key (id)
)

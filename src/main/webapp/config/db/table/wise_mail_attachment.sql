create table wise_mail_attachment
(
id int identity not null,
mail_id varchar(50) null,
name varchar(255) null,
filetype varchar(50) null,
contenttype varchar(255) null,
content text null,
primary key (id)
)
